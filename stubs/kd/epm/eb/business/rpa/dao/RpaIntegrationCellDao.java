// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.rpa.dao;

import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;

public class RpaIntegrationCellDao {

    public static RpaIntegrationCellDao getInstance() {
        return new RpaIntegrationCellDao();
    }

    public RpaIntegrationCell load(long integrationId, Long sheetId) {
        return null;
    }

    public RpaIntegrationCell load(Long rpaIntegrationId, Long sheetMappingId) {
        return null;
    }
}
