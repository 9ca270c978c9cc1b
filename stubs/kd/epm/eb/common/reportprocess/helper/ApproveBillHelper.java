// Stand-in, not the real class: only what this project calls, with plain defaults; getAppBillIdFromPage gives the
// page's "approveBill" custom param as a Long, 0 without one; a normal bill is an approval bill of the store that is not
// discarded (billstatus E).
package kd.epm.eb.common.reportprocess.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

public class ApproveBillHelper {

    public static Long getAppBillIdFromPage(Object view) {
        Object id = ((IFormView) view).getFormShowParameter().getCustomParam("approveBill");
        return id == null || id.toString().isEmpty() ? 0L : Long.valueOf(id.toString());
    }

    public static Map<Long, List<Entity.ApproveBillInfo>> getSubApproveBillLists(Set refBills, boolean flag) {
        return null;
    }

    public static Map<Long, List<Entity.ApproveBillInfo>> getSubApproveBillLists(HashSet refBills, boolean flag) {
        return null;
    }

    public static Map<Long, Entity.ApproveBillInfo> loadBillInfo(QFilter[] qFilters) {
        return null;
    }

    public static Map<Long, Long> getParentApproveBills(HashSet approveBills) {
        return null;
    }

    public static List<Entity.ApproveBillInfo> getSubApproveBillList(Long approveBill, boolean flag) {
        return null;
    }

    public static DynamicObject[] getApproveBillListByStatus(Long modelId, Long periodId, Long dataTypeId, Long versionId, Object statuses) {
        return null;
    }

    public static boolean hasCentralBill(List relateApproveBills) {
        return false;
    }

    public static boolean isNormalBill(Long _pkId) {
        kd.bos.dataentity.entity.DynamicObject bill = kd.bos.runner.Store.byId("eb_approvebill", _pkId);
        return bill != null && !"E".equals(bill.getString("billstatus"));
    }

    public static Entity.ApproveBillInfo queryBill(Object approveBillId) {
        return null;
    }

    public static List<ReportProcess> getNotApproveBillProcessList(Long modelId, Object viewId, Object yearPeriodId, Object dataTypeId, Object versionId, Object templateIds, Set entityIdSetByRange, boolean flag) {
        return null;
    }

    public static boolean hasCentralBill(IFormView view) {
        return false;
    }
}
