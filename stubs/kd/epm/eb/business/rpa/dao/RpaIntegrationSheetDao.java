// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; queryStatusByRpaIntegration, query, loadSingle, getNameMapping, saveMapping, queryStatus, queryTemplateRef, delete and updateEffectStatus use the store's eb_rpa_sheetmapping records.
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
        return kd.bos.runner.Store.byId("eb_rpa_sheetmapping", sheetMappingId);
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

    /** Stores each row (id, sheetname, template, effectStatus, mappingstatus) as an eb_rpa_sheetmapping record of the integration: that of its id, or a new one. */
    public void saveMapping(Long integration, DynamicObjectCollection sheetMapping) {
        for (DynamicObject row : sheetMapping) {
            DynamicObject m = row.getLong("id") == 0 ? kd.bos.runner.Store.newObject("eb_rpa_sheetmapping") : loadSingle(row.getLong("id"));
            m.set("rpainte", kd.bos.runner.Store.byId("eb_rpa_integration", integration));
            m.set("sheetname", row.getString("sheetname"));
            m.set("template", kd.bos.runner.Store.byId("eb_templateentity", row.getLong("template.id")));
            m.set("effectstatus", row.getString("effectStatus"));
            m.set("mappingstatus", row.getString("mappingstatus"));
            kd.bos.runner.Store.save(m);
        }
    }

    /** The integration's eb_rpa_sheetmapping records by sheet name. */
    public Map<String, DynamicObject> getNameMapping(Long integration) {
        return kd.bos.runner.Store.find("eb_rpa_sheetmapping", new kd.bos.orm.query.QFilter("rpainte", "=", integration), "id", 0).stream()
                .collect(java.util.stream.Collectors.toMap(m -> m.getString("sheetname"), m -> m));
    }

    public DynamicObjectCollection queryStatus(List ids) {
        return kd.bos.runner.Store.query("eb_rpa_sheetmapping", "id, effectstatus", new kd.bos.orm.query.QFilter("id", "in", ids), null, 0);
    }

    /** Whether an eb_rpa_scheme of the integration has the template of one of these sheet mappings (entrytemplate). */
    public boolean queryTemplateRef(Long rpaIntegrationId, List ids) {
        List<Long> templates = kd.bos.runner.Store.find("eb_rpa_sheetmapping", new kd.bos.orm.query.QFilter("id", "in", ids), null, 0).stream()
                .map(m -> m.getLong("template")).toList();
        return kd.bos.runner.Store.find("eb_rpa_scheme", new kd.bos.orm.query.QFilter("rpaintegration", "=", rpaIntegrationId), null, 0).stream()
                .anyMatch(s -> s.getDynamicObjectCollection("entrytemplate").stream().anyMatch(t -> templates.contains(t.getLong("template"))));
    }

    public void delete(List ids) {
        kd.bos.runner.Store.delete("eb_rpa_sheetmapping", ids);
    }

    /** Sets the sheet mappings' effectstatus; a mapping without cells (eb_rpa_cellmapping) is not made effective: false then. */
    public boolean updateEffectStatus(List ids, RpaConstants.EffectStatus status) {
        boolean all = true;
        for (DynamicObject m : kd.bos.runner.Store.find("eb_rpa_sheetmapping", new kd.bos.orm.query.QFilter("id", "in", ids), null, 0)) {
            if (status == RpaConstants.EffectStatus.EFFECTIVE
                    && kd.bos.runner.Store.find("eb_rpa_cellmapping", new kd.bos.orm.query.QFilter("sheetmapping", "=", m.getPkValue()), null, 1).isEmpty()) {
                all = false;
                continue;
            }
            m.set("effectstatus", status.getValue());
            kd.bos.runner.Store.save(m);
        }
        return all;
    }

    /** The sheet mappings (eb_rpa_sheetmapping records of the store: rpainte, effectstatus) of these integrations. */
    public DynamicObject[] queryStatusByRpaIntegration(List ids) {
        return kd.bos.runner.Store.find("eb_rpa_sheetmapping", new kd.bos.orm.query.QFilter("rpainte", "in", ids), null, 0).toArray(new DynamicObject[0]);
    }
}
