// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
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

    public DynamicObject loadToDyObj(long rpaSchemeId) {
        return null;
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

    public DynamicObjectCollection queryStatus(List list) {
        return null;
    }

    public void updateStatus(RpaConstants.Status status, List ids) {
    }

    public boolean checkRpaIntegrationByRef(List ids, RpaConstants.Status status) {
        return false;
    }
}
