// Stand-in, not the real class: only what this project calls, with plain defaults; a submit gets one saved approval bill
// (eb_approvebill, billstatus A, a number from the code rule stand-in) of its model, organisation (eborgid), period,
// data type and version (dim_...) with an entry row per submitted
// report (reportprocess, tempid); saveApproveBill saves the bills in the in-memory store.
package kd.epm.eb.business.approveBill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.epm.eb.common.approveBill.Entity;

public class ApproveBillAutoCreate {

    public ApproveBillAutoCreate() {
    }

    public Object[] saveApproveBill(List toSaveApproveBillDynamicObjects, Set addBillNos) {
        Store.save(toSaveApproveBillDynamicObjects);
        return toSaveApproveBillDynamicObjects.toArray();
    }

    public List<DynamicObject> getNeedSaveApproveBillList(Entity.ApproveBillSubMitInfo approveBillSubMitInfo, Map approveBillInfos, Set addBillNos) {
        DynamicObject bill = Store.newObject("eb_approvebill");
        DynamicObject model = Store.byId("epm_model", approveBillSubMitInfo.getSubmitDims().getModelId());
        bill.set("billno", CodeRuleServiceHelper.getBatchNumber("eb_approvebill", bill, null, 1)[0]);
        bill.set("model", model);
        bill.set("modelid", model);
        bill.set("billstatus", Entity.ApproveBillStatus.SAVE.getNumber());
        Entity.ApproveBillSubMitDim dims = approveBillSubMitInfo.getSubmitDims();
        bill.set("eborgid", Store.byId("epm_entitymembertree", dims.getOrgId()));
        bill.set("dim_period", Store.byId("epm_periodmembertree", dims.getYearPeriodId()));
        bill.set("dim_datatype", Store.byId("epm_datatypemembertree", dims.getDataTypeId()));
        bill.set("dim_version", Store.byId("epm_versionmembertree", dims.getVersionId()));
        for (Entity.ApproveBillRptTemp temp : approveBillSubMitInfo.getRptTemps()) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("reportprocess", Store.byId("eb_reportprocess", temp.getRptId()));
            row.set("tempid", Store.byId("eb_templateentity", temp.getTempId()));
        }
        if (addBillNos != null) {
            addBillNos.add(bill.getString("billno"));
        }
        List<DynamicObject> bills = new ArrayList<>();
        bills.add(bill);
        return bills;
    }

    public Object[] createApproveBillAuto(Entity.ApproveBillSubMitInfo rptInfo) {
        return saveApproveBill(getNeedSaveApproveBillList(rptInfo, null, null), null);
    }
}
