// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// loadByModel, load (its bizmodel id), checkRpaIntegrationExisted, copyRpaIntegration, queryStatus, queryRpaIntegrationStatus, queryIsZipExport (its type zip), queryBizModel (its bizmodel id), updateStatus, updateCateId, delete and queryExistedIntegrationByCateId work on the store's
// eb_rpa_integration records (a copy gets a new id, the number with "_copy" and the disabled status).
package kd.epm.eb.business.rpa.dao;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaIntegration;

public class RpaIntegrationDao {

    public static RpaIntegrationDao getInstance() {
        return new RpaIntegrationDao();
    }

    public DynamicObjectCollection loadByModel(Long modelId) {
        return kd.bos.runner.Store.query("eb_rpa_integration", "id, number, name", new kd.bos.orm.query.QFilter("model", "=", modelId), "number", -1);
    }

    public boolean checkRpaIntegrationExisted(Long integrationId) {
        return kd.bos.runner.Store.byId("eb_rpa_integration", integrationId) != null;
    }

    public RpaIntegration load(Long integrationId) {
        kd.bos.dataentity.entity.DynamicObject o = kd.bos.runner.Store.byId("eb_rpa_integration", integrationId);
        return o == null ? null : new RpaIntegration(o.getLong("bizmodel"));
    }

    public void updateCateId(List integrationIds, Long cateId) {
        kd.bos.runner.Store.find("eb_rpa_integration", new kd.bos.orm.query.QFilter("id", "in", integrationIds), null, 0).forEach(o -> o.set("cateid", cateId));
    }

    public DynamicObjectCollection load(Long modelId, List numbers) {
        return null;
    }

    public boolean checkNumberExisted(Long id, Long modelId, String number) {
        return false;
    }

    public boolean queryIsZipExport(Long rpaIntegrationId) {
        kd.bos.dataentity.entity.DynamicObject o = kd.bos.runner.Store.byId("eb_rpa_integration", rpaIntegrationId);
        return o != null && RpaConstants.ExportType.ZIP.getValue().equals(o.getString("type"));
    }

    /** The status of the store's eb_rpa_integration record (null where there is none). */
    public RpaConstants.Status queryRpaIntegrationStatus(Long rpaIntegrationId) {
        kd.bos.dataentity.entity.DynamicObject o = kd.bos.runner.Store.byId("eb_rpa_integration", rpaIntegrationId);
        return o == null ? null : RpaConstants.Status.ENABLE.getValue().equals(o.getString("status")) ? RpaConstants.Status.ENABLE : RpaConstants.Status.DISABLE;
    }

    public void delete(List ids) {
        kd.bos.runner.Store.delete("eb_rpa_integration", ids);
    }

    public void copyRpaIntegration(Long id) {
        kd.bos.dataentity.entity.DynamicObject source = kd.bos.runner.Store.byId("eb_rpa_integration", id);
        if (source == null) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObject copy = kd.bos.runner.Store.newObject("eb_rpa_integration");
        copy.getValues().putAll(source.getValues());
        copy.set("id", null);
        copy.set("number", source.getString("number") + "_copy");
        copy.set("status", RpaConstants.Status.DISABLE.getValue());
        kd.bos.runner.Store.save(copy);
    }

    public boolean queryExistedIntegrationByCateId(List currentCateChildIds) {
        return !kd.bos.runner.Store.find("eb_rpa_integration", new kd.bos.orm.query.QFilter("cateid", "in", currentCateChildIds), null, 1).isEmpty();
    }

    public DynamicObjectCollection queryStatus(List ids) {
        return kd.bos.runner.Store.query("eb_rpa_integration", "id, status", new kd.bos.orm.query.QFilter("id", "in", ids), null, 0);
    }

    public void updateStatus(RpaConstants.Status status, List ids) {
        kd.bos.runner.Store.find("eb_rpa_integration", new kd.bos.orm.query.QFilter("id", "in", ids), null, 0).forEach(o -> o.set("status", status.getValue()));
    }

    public Long queryBizModel(Long integrationId) {
        kd.bos.dataentity.entity.DynamicObject o = kd.bos.runner.Store.byId("eb_rpa_integration", integrationId);
        return o == null ? null : o.getLong("bizmodel");
    }
}
