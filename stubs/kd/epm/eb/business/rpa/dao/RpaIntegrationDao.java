// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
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
        return null;
    }

    public boolean checkRpaIntegrationExisted(Long integrationId) {
        return false;
    }

    public RpaIntegration load(Long longValue) {
        return null;
    }

    public void updateCateId(List integrationIds, Long longValue) {
    }

    public DynamicObjectCollection load(Long modelId, List numbers) {
        return null;
    }

    public boolean checkNumberExisted(Long longValue, Long longValue2, String number) {
        return false;
    }

    public boolean queryIsZipExport(Long rpaIntegrationId) {
        return false;
    }

    public RpaConstants.Status queryRpaIntegrationStatus(Long rpaIntegrationId) {
        return null;
    }

    public void delete(List ids) {
    }

    public void copyRpaIntegration(Long id) {
    }

    public boolean queryExistedIntegrationByCateId(List currentCateChildIds) {
        return false;
    }

    public DynamicObjectCollection queryStatus(List ids) {
        return null;
    }

    public void updateStatus(RpaConstants.Status status, List ids) {
    }

    public Long queryBizModel(Long longValue) {
        return null;
    }
}
