// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; queryStatusByRpaIntegration reads the store's eb_rpa_sheetmapping records, and so does query.
package kd.epm.eb.business.rpa.dao;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.rpa.RpaConstants;

public class RpaIntegrationSheetDao {

    public static RpaIntegrationSheetDao getInstance() {
        return new RpaIntegrationSheetDao();
    }

    public DynamicObject loadSingle(Long sheetMappingId) {
        return null;
    }

    public List<Long> getTemplateIds(Long integrationId) {
        return null;
    }

    /** The store's eb_rpa_sheetmapping records (id, sheetname, template) of the integration (of these templates, when given). */
    public DynamicObjectCollection query(long integrationId, Set templateIds) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("rpainte", "=", integrationId);
        if (templateIds != null) {
            filter.and(new kd.bos.orm.query.QFilter("template", "in", templateIds));
        }
        return kd.bos.runner.Store.query("eb_rpa_sheetmapping", "id, sheetname, template", filter, "id", 0);
    }

    public boolean existedSheetMappingData(Long rpaIntegrationId) {
        return false;
    }

    public void saveMapping(Long integration, DynamicObjectCollection sheetMapping) {
    }

    public Map<String, DynamicObject> getNameMapping(Long integration) {
        return null;
    }

    public DynamicObjectCollection queryStatus(List ids) {
        return null;
    }

    public boolean queryTemplateRef(Long rpaIntegrationId, List ids) {
        return false;
    }

    public void delete(List ids) {
    }

    public boolean updateEffectStatus(List ids, RpaConstants.EffectStatus status) {
        return false;
    }

    /** The sheet mappings (eb_rpa_sheetmapping records of the store: rpainte, effectstatus) of these integrations. */
    public DynamicObject[] queryStatusByRpaIntegration(List ids) {
        return kd.bos.runner.Store.find("eb_rpa_sheetmapping", new kd.bos.orm.query.QFilter("rpainte", "in", ids), null, 0).toArray(new DynamicObject[0]);
    }
}
