// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.approveBill;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.approveBill.Entity;

public class ApproveBillAutoCreate {

    public ApproveBillAutoCreate() {
    }

    public Object[] saveApproveBill(List toSaveApproveBillDynamicObjects, Set addBillNos) {
        return null;
    }

    public List<DynamicObject> getNeedSaveApproveBillList(Entity.ApproveBillSubMitInfo approveBillSubMitInfo, Map approveBillInfos, Set addBillNos) {
        return null;
    }

    public Object[] createApproveBillAuto(Entity.ApproveBillSubMitInfo rptInfo) {
        return null;
    }
}
