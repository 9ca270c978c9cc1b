// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; load(long, Long) and load(Long, Long) read the store's eb_rpa_cellmapping records.
package kd.epm.eb.business.rpa.dao;

import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;

public class RpaIntegrationCellDao {

    public static RpaIntegrationCellDao getInstance() {
        return new RpaIntegrationCellDao();
    }

    /** The cell mapping of the sheet: its store record eb_rpa_cellmapping (rpainte, sheetmapping, refdata). */
    public RpaIntegrationCell load(long integrationId, Long sheetId) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> cells = kd.bos.runner.Store.find("eb_rpa_cellmapping", java.util.Arrays.asList(
                new kd.bos.orm.query.QFilter("rpainte", "=", integrationId), new kd.bos.orm.query.QFilter("sheetmapping", "=", sheetId)), null, 1);
        return cells.isEmpty() ? null : new RpaIntegrationCell(cells.get(0).getString("refdata"));
    }

    public RpaIntegrationCell load(Long rpaIntegrationId, Long sheetMappingId) {
        return load(rpaIntegrationId.longValue(), sheetMappingId);
    }
}
