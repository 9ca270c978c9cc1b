// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// getProcessRefMainApproveBillId gives 0 (getProcessRefMainApproveBillIds: each process's bill, 0 where none holds it) and getApproveDescMap an empty map (no process has an approval bill). Over the
// approval bills (eb_approvebill, an entry row per report process: reportprocess, rejectstatus "1" while its report is
// rejected and not resubmitted): the bills in reject and their rejected processes, the bills' processes, the rejected
// processes whose report is not yet resubmitted (status completed), the processes already in another submitted or audited
// bill, processes shared by bills, the bills' processes (ReportProcess, template id) and their reject marks; resubmitting
// clears the reject marks; deleteHasSubmitReport takes processes out of bills; the reject opinions are recorded
// (eb_rejectopinion), set must-reject reports back to incomplete and mark their bill's rows rejected.
package kd.epm.eb.business.approvetype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.approveBill.Entity;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

/**
 * Stub of the approval-bill helper, backed by kd.bos.runner.Store records instead of the real
 * approval workflow. The public methods that read or change data pass their arguments to a few
 * private helpers, whatever collection type the overload accepts. bills loads each id and skips
 * ids with no record, and processId reads reportprocess either as a referenced record's id or as a
 * plain long. inReject adds the rejected process ids to the caller's collection and returns each
 * bill's id once; notDealt ignores the bill ids it is given and scans every approval bill. In
 * mainBills, the bill that comes last from Store.find wins, so for a process in bills 5 and 9,
 * read in that order, the answer is 9; validateApproveBillCanSubmit gives null when there is no
 * conflict and otherwise joins the template names with "、". The other methods return null, false
 * or empty results, or do nothing.
 */
public class ApproveUtils {

    public static ApproveUtils getInstance() {
        return new ApproveUtils();
    }

    private static List<DynamicObject> bills(Collection ids) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = kd.bos.runner.Store.byId("eb_approvebill", id);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills;
    }

    private static long processId(DynamicObject row) {
        Object process = row.get("reportprocess");
        return process instanceof DynamicObject ? ((DynamicObject) process).getLong("id") : row.getLong("reportprocess");
    }

    /** The bills in reject among the ids; their rejected processes go into processIds. */
    private static List<Long> inReject(Collection ids, Collection processIds) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject bill : bills(ids)) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                if ("1".equals(row.getString("rejectstatus"))) {
                    processIds.add(processId(row));
                    if (!result.contains(bill.getLong("id"))) {
                        result.add(bill.getLong("id"));
                    }
                }
            }
        }
        return result;
    }

    private static Set<Long> refProcessIds(Collection ids) {
        Set<Long> processIds = new java.util.LinkedHashSet<>();
        for (DynamicObject bill : bills(ids)) {
            bill.getDynamicObjectCollection("entryentity").forEach(row -> processIds.add(processId(row)));
        }
        return processIds;
    }

    /** The template names of the rejected processes (a bill's row in reject) whose report is not resubmitted (status completed) yet. */
    private static Set<String> notDealt(Collection processIds) {
        Set<String> names = new java.util.LinkedHashSet<>();
        Set<Long> rejected = new HashSet<>();
        inReject(kd.bos.runner.Store.find("eb_approvebill", null, null, 0).stream().map(bill -> bill.get("id")).collect(java.util.stream.Collectors.toList()), rejected);
        for (Object id : processIds) {
            DynamicObject process = kd.bos.runner.Store.byId("eb_reportprocess", id);
            if (process != null && rejected.contains(process.getLong("id")) && !"completed".equals(process.getString("status"))) {
                DynamicObject template = process.getDynamicObject("template");
                names.add(template == null ? String.valueOf(id) : template.getString("name"));
            }
        }
        return names;
    }

    /** Clears the reject marks of the processes in the bills. */
    private static void clearReject(Collection ids, Collection processIds) {
        for (DynamicObject bill : bills(ids)) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                if (processIds.contains(processId(row))) {
                    row.set("rejectstatus", "0");
                }
            }
            kd.bos.runner.Store.save(bill);
        }
    }

    public List<Long> getInRejectApproveBills(List relateApproveBills, List processIds) {
        return inReject(relateApproveBills, processIds);
    }

    public Set<Long> getApproveRefReportProcessIds(List inRejectApproveBills) {
        return refProcessIds(inRejectApproveBills);
    }

    public Set<String> getNotAllDealProcesses(List _processIds, List relateApproveBills) {
        return notDealt(_processIds);
    }

    public List<Long> getInRejectApproveBills(HashSet approveBillIds, Set processIds) {
        return inReject(approveBillIds, processIds);
    }

    public Set<String> getNotAllDealProcesses(Set processIds, HashSet approveBillIds) {
        return notDealt(processIds);
    }

    public Set<String> getNotAllDealProcesses(Set processIds, Set approveBills) {
        return notDealt(processIds);
    }

    public void getInRejectApproveBills(Set approveBills, Set inRejectProcessIds) {
        inReject(approveBills, inRejectProcessIds);
    }

    public Set<String> getTempNameNumberByProcessIds(Set unableToSubmitProcessIds, boolean flag) {
        return null;
    }

    public List<Long> getInRejectApproveBills(List approveIds, Set processIds) {
        return inReject(approveIds, processIds);
    }

    public Set<String> getNotAllDealProcesses(Set processIds, List approveIds) {
        return notDealt(processIds);
    }

    public void updateProcessDynamics(List processDynamics, Map processTemplateMap, Set approveBillIds) {
    }

    public Long getProcessRefMainApproveBillId(long processId) {
        return 0L;
    }

    public boolean isFromWfApp(IFormView view) {
        return false;
    }

    public Entity.RejectStatus getProcessRejectStatus(Long id, Entity.ApproveBillInfo approveBillInfo) {
        return null;
    }

    public void saveCurApproveBillReadRecord(Long approveBillId, Long id) {
    }

    public void updateRejectStatusByProcessId(Long currentReportProcessId, Long approveBillId) {
    }

    public Boolean isNeedToDealReject(Long reportProcess, Long approveId) {
        return null;
    }

    public boolean isExtClassExist() {
        return false;
    }

    public boolean isFromAuditPage(IFormView view) {
        return false;
    }

    public boolean isFromHasDealPage(IFormView view) {
        return false;
    }

    public void filterExamineRangeByCentralBill(ReportCheckRange reportCheckRange, Long appBillIdFromPage, IModelCacheHelper modelCache) {
    }

    public void updateRejectOpinionInstance(Set reportProcessIds, List approveBills) {
    }

    public Map<Long, Long> getProcessRefMainApproveBillIds(List selectedProcessIds) {
        return mainBills(selectedProcessIds);
    }

    /** Each process id → the id of the approval bill whose entry holds it (the last such bill), 0 where none does. */
    private static Map<Long, Long> mainBills(Collection processIds) {
        Map<Long, Long> result = new java.util.HashMap<>();
        processIds.forEach(id -> result.put(Long.valueOf(String.valueOf(id)), 0L));
        for (DynamicObject bill : kd.bos.runner.Store.find("eb_approvebill", null, null, 0)) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                result.computeIfPresent(processId(row), (process, none) -> bill.getLong("id"));
            }
        }
        return result;
    }

    public Long getProcessRefMainApproveBillId(Long processId) {
        return 0L;
    }

    public Map<Long, List<Long>> queryUserApproveBillReadRecords(HashSet approveBillIds, Long userId) {
        return null;
    }

    public Map<Long, String> getApproveDescMap(Set processIds) {
        return new java.util.HashMap<>();
    }

    public List<Entity.ApproveBillInfo> getFilterBills(List approveBillInfos, Long templateId) {
        return null;
    }

    public String getCurNodeIdByApproveBill(Long approveBillId) {
        return null;
    }

    public List<Map<String, List<MemberCondition>>> getCentralDimRange(Entity.ApproveBillInfo approveBillInfo) {
        return null;
    }

    public List<Map<String, List<MemberCondition>>> getCentralDimRange(Long approveBillId) {
        return null;
    }

    public Map<String, String> getNextAuditor(ArrayList approveBillIds) {
        return null;
    }

    public Map<Long, List<Long>> queryUserApproveBillReadRecords(Set centralBills, Long userId) {
        return null;
    }

    public void saveSubmitInfos(Set pkIds) {
    }

    public void saveApproveBillAuditType(Set pkIds) {
    }

    public Set<Long> getApproveReportProcessIds(Set pkIds) {
        return refProcessIds(pkIds);
    }

    public void updateRejectBillStatus(Set pkIds, Set rptIds) {
        clearReject(pkIds, rptIds);
    }

    public void updateRejectOpinionStatus(Long reportProcessId, Object approveBillId) {
    }

    public Map<Long, ReportProcess> getApproveRefReportProcessInfo(Collection bills) {
        Map<Long, ReportProcess> processes = new java.util.LinkedHashMap<>();
        for (Long id : refProcessIds(bills)) {
            ReportProcess process = ReportProcess.createProcessFromDynamicObjectV2(kd.bos.runner.Store.byId("eb_reportprocess", id));
            if (process != null) {
                processes.put(id, process);
            }
        }
        return processes;
    }

    public Map<Long, Long> getProcessRefTemplateInfo(Set processIds) {
        return null;
    }

    public Map<Long, BasedataPojo> getTemplateInfoByProcessIds(Set processIds) {
        return null;
    }

    public Map<Long, String> getProcessRefTemplateName(Set processIds) {
        return null;
    }

    public boolean notInWorkFlowWithoutType(Long approveBillId) {
        return false;
    }

    public Map<Long, List<Entity.RejectOpinionRecord>> getApproveRejectOpinions(Set processIds, HashSet approveBillIds, boolean flag) {
        return null;
    }

    public List<Entity.LocalApproveRecord> getLocalApproveRecords(Set processIds) {
        return null;
    }

    public Map<Long, Long> getProcessRefTemplateInfo(HashSet processIds) {
        return null;
    }

    public Map<Long, List<Entity.RejectOpinionRecord>> getApproveRejectOpinions(HashSet processIds, HashSet approveBillIds, boolean flag) {
        return null;
    }

    public Map<Long, List<Entity.RejectOpinionRecord>> getApproveRejectOpinions(HashSet processIds, HashSet approveBillIds, boolean flag, boolean flag2) {
        return null;
    }

    public Map<Long, Long> getProcessRefTemplateInfo(List relateApproveBills) {
        Map<Long, Long> templates = new java.util.LinkedHashMap<>();
        getApproveRefReportProcessInfo((Collection) relateApproveBills).forEach((id, process) -> templates.put(id, process.getTemplateId()));
        return templates;
    }

    public Map<Long, ReportProcess> getApproveRefReportProcessInfo(List relateApproveBills) {
        return getApproveRefReportProcessInfo((Collection) relateApproveBills);
    }

    /** The reject status of the bills' processes that are marked rejected (rejectstatus other than "0"). */
    public Map<Long, String> getProcessRejectStatusByApprove(List relateApproveBills) {
        Map<Long, String> status = new java.util.HashMap<>();
        for (DynamicObject bill : bills(relateApproveBills)) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                String rejectStatus = row.getString("rejectstatus");
                if (rejectStatus != null && !rejectStatus.isEmpty() && !"0".equals(rejectStatus)) {
                    status.put(processId(row), rejectStatus);
                }
            }
        }
        return status;
    }

    public Map<String, String> getNextAuditor(List rejectBillIds) {
        return null;
    }

    public boolean isJoinAuditNode(Long relateApproveBill) {
        return false;
    }

    public void updateRejectBillStatus(List inRejectApproveBills, List processIds) {
        clearReject(inRejectApproveBills, processIds);
    }

    public void deleteApproveBillReadRecord(List toUpdateBills) {
    }

    /** Records the reject rows; each must-reject report goes back (incomplete) and its bill's entry row is marked rejected. */
    public void saveRejectOpinion(List opinion_params) {
        saveReject(opinion_params, false);
    }

    /** Rows as the confirm page gives them: id, report process, mustreject "1"/"0", opinion, node, reject node, ..., bill. */
    private static void saveReject(List params, boolean temporary) {
        for (Object param : params) {
            Object[] row = (Object[]) param;
            DynamicObject opinion = kd.bos.runner.Store.newObject("eb_rejectopinion");
            opinion.set("id", row[0]);
            opinion.set("reportprocess", row[1]);
            opinion.set("mustreject", row[2]);
            opinion.set("rejectopinion", row[3]);
            opinion.set("node", row[4]);
            opinion.set("rejectnode", row[5]);
            opinion.set("approvebill", row[row.length - 1]);
            opinion.set("temporary", temporary);
            kd.bos.runner.Store.save(opinion);
            DynamicObject process = "1".equals(row[2]) ? kd.bos.runner.Store.byId("eb_reportprocess", row[1]) : null;
            if (process != null) { // a must-reject report goes back to its preparer, to be filled again (completed)
                process.set("status", kd.epm.eb.common.enums.BgTaskStateEnum.INCOMPLETE.getNumber());
                kd.bos.runner.Store.save(process);
            }
            if ("1".equals(row[2])) {
                for (DynamicObject bill : bills(java.util.Collections.singleton(row[row.length - 1]))) {
                    bill.getDynamicObjectCollection("entryentity").stream().filter(entry -> row[1].equals(processId(entry)))
                            .forEach(entry -> entry.set("rejectstatus", "1"));
                    kd.bos.runner.Store.save(bill);
                }
            }
        }
    }

    public void addHistoryApproveRecord(HashSet approveBillIds, String operation, Object localeString) {
    }

    public Set<Long> getProcessRefReportProcessInfoWithAllEntity(List processIds) {
        return null;
    }

    public void saveLocalApproveOpinion(List params) {
    }

    public String isParentEntityInApprove(Long relateApproveBill) {
        return null;
    }

    public boolean isJoinAuditNode(Long relateApproveBill, String curNodeId) {
        return false;
    }

    public void saveTmpRejectOpinion(List params) {
        saveReject(params, true);
    }

    public void updateRejectBillStatus(Collection inRejectApproveBills, Collection processIds) {
        clearReject(inRejectApproveBills, processIds);
    }

    public void saveApproveBillRejectStatus(List statusParams) {
    }

    public String getSubmitNodeId(List allApprovalRecord) {
        return null;
    }

    public void deleteHasSubmitReport(Set reportProcessIds, HashSet approveBillIds) {
        deleteHasSubmitReport(reportProcessIds, (Set) approveBillIds);
    }

    public Pair<String, Set<Long>> validateApproveBillCanSubmit(HashSet approveBillIds) {
        return validateApproveBillCanSubmit((Set) approveBillIds);
    }

    public Set<Long> getApproveRefReportProcessIds(HashSet approveBillIds) {
        return refProcessIds(approveBillIds);
    }

    public boolean isFromHasDealPage(IFormView view, String billStatus) {
        return false;
    }

    public Object isParentEntityInApprove(Map dimMembers, ArrayList templateIds, Long modelId, Long viewId) {
        return null;
    }

    public String isParentEntityInApprove(Map dimMembers, List templateIds, Long modelId, Long view_id) {
        return null;
    }

    public void queryRelBillInfo(Set approveBillIds, Map auditTypeMap) {
    }

    public boolean notInWorkFlow(long approveBill, String auditType, Map records) {
        return false;
    }

    public Set<Long> getProcessRefReportProcessInfoWithAllEntity(Set toUpdateProcessIds) {
        return null;
    }

    public void deleteRefApproveDesc(Set toUpdateProcessIds) {
    }

    public void queryRelBillInfo(List approveIds, Map auditTypeMap) {
    }

    public Set<Long> getApproveRefReportProcessIds(Set approveBillIds) {
        return refProcessIds(approveBillIds);
    }

    public boolean isCurWaitNode(long approveBill) {
        return false;
    }

    public Map<Long, Long> getProcessRefMainApproveBillIds(Set processIds) {
        return mainBills(processIds);
    }

    public Map<Long, ReportProcess> getApproveRefReportProcessInfo(ArrayList approveBillIds) {
        return getApproveRefReportProcessInfo((Collection) approveBillIds);
    }

    public String buildCentralBillRptName(String tempName, String orgName) {
        return null;
    }

    /** The processes of the bills already in another submitted (B) or audited (C) bill: their names and ids; null when none. */
    public Pair<String, Set<Long>> validateApproveBillCanSubmit(Set filterApproveIds) {
        Set<Long> processIds = refProcessIds(filterApproveIds);
        Set<Long> submitted = new java.util.LinkedHashSet<>();
        for (DynamicObject other : kd.bos.runner.Store.find("eb_approvebill", null, null, 0)) {
            if (!filterApproveIds.contains(other.getLong("id")) && ("B".equals(other.getString("billstatus")) || "C".equals(other.getString("billstatus")))) {
                other.getDynamicObjectCollection("entryentity").forEach(row -> {
                    if (processIds.contains(processId(row))) {
                        submitted.add(processId(row));
                    }
                });
            }
        }
        if (submitted.isEmpty()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (Long id : submitted) {
            DynamicObject process = kd.bos.runner.Store.byId("eb_reportprocess", id);
            DynamicObject template = process == null ? null : process.getDynamicObject("template");
            names.add(template == null ? String.valueOf(id) : template.getString("name"));
        }
        return Pair.onePair(String.join("、", names), submitted);
    }

    /** Whether two of the bills hold the same report process. */
    public boolean validateApproveBillReportRepeat(DynamicObject[] dynamicObjects) {
        Set<Long> seen = new HashSet<>();
        for (DynamicObject bill : dynamicObjects) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                if (!seen.add(processId(row))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Takes the report processes (already submitted in another bill) out of the bills' entry rows. */
    public void deleteHasSubmitReport(Set reportProcessIds, Set approveBillIds) {
        Set<Long> processIds = new HashSet<>();
        reportProcessIds.forEach(id -> processIds.add(Long.valueOf(id.toString())));
        for (Object billId : approveBillIds) {
            DynamicObject bill = kd.bos.runner.Store.byId("eb_approvebill", billId);
            if (bill != null) {
                bill.getDynamicObjectCollection("entryentity").removeIf(row -> processIds.contains(processId(row)));
                kd.bos.runner.Store.save(bill);
            }
        }
    }

    public Entity.RejectStatus getProcessRejectStatus(Long... processIds) { // the workflow's reject state of a process, not played: none (as the other form's callers take a null)
        return new Entity.RejectStatus();
    }
}
