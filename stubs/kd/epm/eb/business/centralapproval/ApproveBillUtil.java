// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; no
// approval bill is held open here, so getApproveMutexes finds none.
package kd.epm.eb.business.centralapproval;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApproveMutex;

public class ApproveBillUtil {

    public static ApproveBillUtil getInstance() {
        return new ApproveBillUtil();
    }

    public List<ApproveBill> getApproveBills(QFilter qFilter, String orderBy) {
        return null;
    }

    public boolean isCollectAudit(ApproveBill approveBill) {
        return false;
    }

    public ApproveBill getApproveBill(QFilter qFilter) {
        return null;
    }

    public void save(List approveBills) {
    }

    public List<ApproveBill> getApproveBills(QFilter qFilter) {
        return null;
    }

    public ApproveBill createApproveBill(DynamicObject dynamicObject) {
        return null;
    }

    public ApproveMutex getApproveMutexes(String billNo, String curNode, Long userId, String uniqueKey) {
        return null;
    }

    public List<ApproveMutex> getApproveMutexes(Long modelId) {
        return new java.util.ArrayList<>(); // no approval bill is held open here, so none holds a mutex
    }

    public List<ApproveBillEntry> createApproveBillEntries(DynamicObjectCollection entities) {
        return null;
    }

    public void releaseMutex(String billNo, String curNode, Long userId, String uniqueKey) {
    }
}
