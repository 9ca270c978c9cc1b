// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; load, loadByIntegration, loadEntityView, delete and the duplicate checks use the store's eb_rpa_entity_ref records.
package kd.epm.eb.business.rpa.dao;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class RpaEntityRefDao {

    public static RpaEntityRefDao getInstance() {
        return new RpaEntityRefDao();
    }

    public void delete(List ids) {
        kd.bos.runner.Store.delete("eb_rpa_entity_ref", ids);
    }

    /** The store's eb_rpa_entity_ref records of these integrations. */
    public DynamicObject[] loadByIntegration(List integrationIds) {
        return kd.bos.runner.Store.find("eb_rpa_entity_ref", new kd.bos.orm.query.QFilter("rpainte", "in", integrationIds), "id", 0).toArray(new DynamicObject[0]);
    }

    /** The store's eb_rpa_entity_ref records of these ids. */
    public DynamicObject[] load(List ids) {
        return kd.bos.runner.Store.find("eb_rpa_entity_ref", new kd.bos.orm.query.QFilter("id", "in", ids), "id", 0).toArray(new DynamicObject[0]);
    }

    public List<Long> getEntityIds(Long integrationId) {
        return null;
    }

    /** The store's eb_rpa_entity_ref record (rpainte, entity, view) of the entity in the integration. */
    public DynamicObject load(Long entityId, long integrationId) {
        List<DynamicObject> refs = kd.bos.runner.Store.find("eb_rpa_entity_ref", java.util.Arrays.asList(new kd.bos.orm.query.QFilter("rpainte", "=", integrationId),
                new kd.bos.orm.query.QFilter("entity", "=", entityId)), null, 1);
        return refs.isEmpty() ? null : refs.get(0);
    }

    /** The view of each entity's eb_rpa_entity_ref record in the integration. */
    public Map<Long, Long> loadEntityView(Long integration, List entityIds) {
        Map<Long, Long> views = new java.util.HashMap<>();
        for (DynamicObject ref : kd.bos.runner.Store.find("eb_rpa_entity_ref", java.util.Arrays.asList(new kd.bos.orm.query.QFilter("rpainte", "=", integration),
                new kd.bos.orm.query.QFilter("entity", "in", entityIds)), null, 0)) {
            views.put(ref.getLong("entity.id"), ref.getLong("view.id"));
        }
        return views;
    }

    public void save(List dtoList) {
    }

    public DynamicObject load(Long id) {
        return kd.bos.runner.Store.byId("eb_rpa_entity_ref", id);
    }

    /** Whether another org map of the integration (not this id) has the organisation. */
    public boolean entityNumberIsExists(Long id, Long entityId, Long integrationId) {
        return others(id, integrationId).stream().anyMatch(r -> java.util.Objects.equals(r.getLong("entity"), entityId));
    }

    /** Whether another org map of the integration (not this id) has the company code and report type. */
    public boolean numberIsExists(Long id, String number, String reportType, Long integrationId) {
        return others(id, integrationId).stream().anyMatch(r -> String.valueOf(number).equals(r.getString("number")) && String.valueOf(reportType).equals(r.getString("reporttype")));
    }

    private static List<DynamicObject> others(Long id, Long integrationId) {
        List<DynamicObject> refs = kd.bos.runner.Store.find("eb_rpa_entity_ref", new kd.bos.orm.query.QFilter("rpainte", "=", integrationId), null, 0);
        refs.removeIf(r -> java.util.Objects.equals(r.getLong("id"), id));
        return refs;
    }
}
