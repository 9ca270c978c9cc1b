// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// submitApproveBillWithShowMessage submits the store's bills of the ids (billstatus B, as the workflow stand-in reads it) and
// marks their reports' processes submitted (status underway); batCheckExamine checks the reports of the store's bills (each
// entryentity row's report process, in its entity, period, data type and version) with the examine-check stand-in's singleCheck
// and answers their check reports (none where no enabled check is bound to a report's template); the results each check stores
// (eb_examine_result_report) carry the bill's id in approveBillId.
package kd.epm.eb.business.approveBill.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;

public class ApproveBillSubmitHelper {

    public static ApproveBillSubmitHelper getInstance() {
        return new ApproveBillSubmitHelper();
    }

    public OperationResult submitApproveBillWithShowMessage(IFormView view, String appid, String formId, Long modelId, Set toSubmitBills, OperateOption op) {
        OperationResult result = new OperationResult();
        List<Object> ids = new java.util.ArrayList<>();
        for (Object id : toSubmitBills) {
            kd.bos.dataentity.entity.DynamicObject bill = kd.bos.runner.Store.byId(formId, id);
            if (bill != null) {
                bill.set("billstatus", "B");
                kd.bos.runner.Store.save(bill);
                for (kd.bos.dataentity.entity.DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                    kd.bos.dataentity.entity.DynamicObject process = row.getDynamicObject("reportprocess");
                    process = process == null ? null : kd.bos.runner.Store.byId("eb_reportprocess", process.getPkValue());
                    if (process != null) {
                        process.set("status", kd.epm.eb.common.enums.BgTaskStateEnum.UNDERWAY.getNumber());
                        kd.bos.runner.Store.save(process);
                    }
                }
                ids.add(id);
            }
        }
        result.setSuccessPkIds(ids);
        result.setSuccess(!ids.isEmpty());
        return result;
    }

    public OperationResult submitApproveBillWithShowMessage(IFormView view, String appid, String formId, Long modelId, HashSet toSubmitBills, OperateOption op) {
        return submitApproveBillWithShowMessage(view, appid, formId, modelId, (Set) toSubmitBills, op);
    }

    public void autoAddBailOrg(Set approveIds, Long modelId) {
    }

    public List<ExamineCheckReport> batCheckExamine(List billObjs, Object object) {
        List<ExamineCheckReport> reports = new java.util.ArrayList<>();
        for (Object item : billObjs) {
            kd.bos.dataentity.entity.DynamicObject bill = kd.bos.runner.Store.byId("eb_approvebill", ((kd.bos.dataentity.entity.DynamicObject) item).getPkValue());
            if (bill == null) {
                continue;
            }
            // a task-list bill is "1", any other a report scheme's (as ApproveOptimization reads it)
            kd.epm.eb.common.enums.ProcessTypeEnum processType = "1".equals(bill.getString("rptprocesstype"))
                    ? kd.epm.eb.common.enums.ProcessTypeEnum.TASK : kd.epm.eb.common.enums.ProcessTypeEnum.REPORT;
            for (kd.bos.dataentity.entity.DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                kd.bos.dataentity.entity.DynamicObject process = row.getDynamicObject("reportprocess");
                process = process == null ? null : kd.bos.runner.Store.byId("eb_reportprocess", process.getPkValue());
                if (process == null || process.getDynamicObject("template") == null) {
                    continue;
                }
                java.util.Map<String, java.util.Set<String>> members = new java.util.LinkedHashMap<>();
                String[][] pageDims = {{"entity", "Entity"}, {"period", "BudgetPeriod"}, {"datatype", "DataType"}, {"version", "Version"}};
                for (String[] pageDim : pageDims) {
                    kd.bos.dataentity.entity.DynamicObject member = process.getDynamicObject(pageDim[0]);
                    if (member != null) {
                        members.put(pageDim[1], java.util.Set.of(member.getString("number")));
                    }
                }
                kd.epm.eb.common.examine.request.ReportCheckRange range = new kd.epm.eb.common.examine.request.ReportCheckRange();
                range.setTemplateId(process.getDynamicObject("template").getPkValue());
                range.setReportProcessId(process.getPkValue());
                range.setCheckRangeList(java.util.List.of(new kd.epm.eb.common.examine.request.CheckRange(0, null, members, null)));
                kd.epm.eb.common.examine.request.SingleExamineCheckRequest request = new kd.epm.eb.common.examine.request.SingleExamineCheckRequest();
                request.setModelId(process.getDynamicObject("model").getLong("id"));
                request.setReportCheckRange(range);
                request.setProcessTypeEnum(processType);
                ExamineCheckReport report = kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl.getInstance().singleCheck(request);
                if (report != null) {
                    report.setApproveBillId(bill.getPkValue());
                    reports.add(report);
                    List<kd.bos.dataentity.entity.DynamicObject> results = kd.bos.runner.Store.find("eb_examine_result_report",
                            new kd.bos.orm.query.QFilter("reportprocess", "=", process.getPkValue()), "id", 0);
                    results.forEach(r -> r.set("approveBillId", bill.getPkValue()));
                    kd.bos.runner.Store.save(results);
                }
            }
        }
        return reports;
    }
}
