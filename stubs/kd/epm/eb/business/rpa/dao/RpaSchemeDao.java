// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; checkRpaIntegrationByRef and queryStatus look at the store's eb_rpa_scheme records; loadToDyObj loads the store's record.
package kd.epm.eb.business.rpa.dao;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaScheme;

public class RpaSchemeDao {

    public static RpaSchemeDao getInstance() {
        return new RpaSchemeDao();
    }

    public DynamicObjectCollection loadByModel(Long modelId) {
        return null;
    }

    public boolean checkEntityByRpaSchemeRef(DynamicObject[] dys) {
        return false;
    }

    public boolean checkDataBelongToCurrentUser(List list, Long userId) {
        return false;
    }

    public boolean existsNumber(Long modelId, String string) {
        return false;
    }

    /** The eb_rpa_scheme record of the store. */
    public DynamicObject loadToDyObj(long rpaSchemeId) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(rpaSchemeId, "eb_rpa_scheme");
    }

    public RpaScheme loadToModel(long rpaSchemeId) {
        return null;
    }

    public void deleteById(List ids) {
    }

    public void copyRpaScheme(Long id) {
    }

    public RpaScheme loadToModel(Long rpaSchemeId) {
        return null;
    }

    /** The id and status of these eb_rpa_scheme records of the store. */
    public DynamicObjectCollection queryStatus(List list) {
        return kd.bos.runner.Store.query("eb_rpa_scheme", "id, status", new kd.bos.orm.query.QFilter("id", "in", list), null, 0);
    }

    public void updateStatus(RpaConstants.Status status, List ids) {
    }

    /** Whether an eb_rpa_scheme record of the store refers to one of these integrations (with that status, when given). */
    public boolean checkRpaIntegrationByRef(List ids, RpaConstants.Status status) {
        return kd.bos.runner.Store.find("eb_rpa_scheme", new kd.bos.orm.query.QFilter("rpaintegration", "in", ids), null, 0).stream()
                .anyMatch(s -> status == null || String.valueOf(status.getValue()).equals(s.getString("status")));
    }
}
