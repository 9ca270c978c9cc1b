// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// getProcessRefMainApproveBillId gives 0 and getApproveDescMap an empty map (no process has an approval bill).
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

public class ApproveUtils {

    public static ApproveUtils getInstance() {
        return new ApproveUtils();
    }

    public List<Long> getInRejectApproveBills(List relateApproveBills, List processIds) {
        return null;
    }

    public Set<Long> getApproveRefReportProcessIds(List inRejectApproveBills) {
        return null;
    }

    public Set<String> getNotAllDealProcesses(List _processIds, List relateApproveBills) {
        return null;
    }

    public List<Long> getInRejectApproveBills(HashSet approveBillIds, Set processIds) {
        return null;
    }

    public Set<String> getNotAllDealProcesses(Set processIds, HashSet approveBillIds) {
        return null;
    }

    public Set<String> getNotAllDealProcesses(Set processIds, Set approveBills) {
        return null;
    }

    public void getInRejectApproveBills(Set approveBills, Set inRejectProcessIds) {
    }

    public Set<String> getTempNameNumberByProcessIds(Set unableToSubmitProcessIds, boolean flag) {
        return null;
    }

    public List<Long> getInRejectApproveBills(List approveIds, Set processIds) {
        return null;
    }

    public Set<String> getNotAllDealProcesses(Set processIds, List approveIds) {
        return null;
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

    public void updateRejectOpinionInstance(Set reportProcessIds, List list) {
    }

    public Map<Long, Long> getProcessRefMainApproveBillIds(List selectedProcessIds) {
        return null;
    }

    public Long getProcessRefMainApproveBillId(Long processId) {
        return 0L;
    }

    public Map<Long, List<Long>> queryUserApproveBillReadRecords(HashSet hashSet, Long userId) {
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

    public Map<String, String> getNextAuditor(ArrayList arrayList) {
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
        return null;
    }

    public void updateRejectBillStatus(Set pkIds, Set rptIds) {
    }

    public void updateRejectOpinionStatus(Long longValue, Object approveBillId) {
    }

    public Map<Long, ReportProcess> getApproveRefReportProcessInfo(Collection bills) {
        return null;
    }

    public Map<Long, Long> getProcessRefTemplateInfo(Set set) {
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

    public Map<Long, List<Entity.RejectOpinionRecord>> getApproveRejectOpinions(Set processIds, HashSet hashSet, boolean flag) {
        return null;
    }

    public List<Entity.LocalApproveRecord> getLocalApproveRecords(Set processIds) {
        return null;
    }

    public Map<Long, Long> getProcessRefTemplateInfo(HashSet hashSet) {
        return null;
    }

    public Map<Long, List<Entity.RejectOpinionRecord>> getApproveRejectOpinions(HashSet hashSet, HashSet hashSet2, boolean flag) {
        return null;
    }

    public Map<Long, List<Entity.RejectOpinionRecord>> getApproveRejectOpinions(HashSet hashSet, HashSet hashSet2, boolean flag, boolean flag2) {
        return null;
    }

    public Map<Long, Long> getProcessRefTemplateInfo(List relateApproveBills) {
        return null;
    }

    public Map<Long, ReportProcess> getApproveRefReportProcessInfo(List relateApproveBills) {
        return null;
    }

    public Map<Long, String> getProcessRejectStatusByApprove(List relateApproveBills) {
        return null;
    }

    public Map<String, String> getNextAuditor(List rejectBillIds) {
        return null;
    }

    public boolean isJoinAuditNode(Long relateApproveBill) {
        return false;
    }

    public void updateRejectBillStatus(List inRejectApproveBills, List processIds) {
    }

    public void deleteApproveBillReadRecord(List toUpdateBills) {
    }

    public void saveRejectOpinion(List opinion_params) {
    }

    public void addHistoryApproveRecord(HashSet hashSet, String string, Object localeString) {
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
    }

    public void updateRejectBillStatus(Collection inRejectApproveBills, Collection processIds) {
    }

    public void saveApproveBillRejectStatus(List list) {
    }

    public String getSubmitNodeId(List allApprovalRecord) {
        return null;
    }

    public void deleteHasSubmitReport(Set reportProcessIds, HashSet hashSet) {
    }

    public Pair<String, Set<Long>> validateApproveBillCanSubmit(HashSet hashSet) {
        return null;
    }

    public Set<Long> getApproveRefReportProcessIds(HashSet hashSet) {
        return null;
    }

    public boolean isFromHasDealPage(IFormView view, String string) {
        return false;
    }

    public Object isParentEntityInApprove(Map dimMembers, ArrayList arrayList, Long modelId, Long viewId) {
        return null;
    }

    public String isParentEntityInApprove(Map dimMembers, List list, Long modelId, Long view_id) {
        return null;
    }

    public void queryRelBillInfo(Set approveBillIds, Map auditTypeMap) {
    }

    public boolean notInWorkFlow(long approveBill, String string, Map records) {
        return false;
    }

    public Set<Long> getProcessRefReportProcessInfoWithAllEntity(Set toUpdateProcessIds) {
        return null;
    }

    public void deleteRefApproveDesc(Set toUpdateProcessIds) {
    }

    public void queryRelBillInfo(List approveIds, Map auditTypeMap) {
    }

    public Set<Long> getApproveRefReportProcessIds(Set set) {
        return null;
    }

    public boolean isCurWaitNode(long approveBill) {
        return false;
    }

    public Map<Long, Long> getProcessRefMainApproveBillIds(Set processIds) {
        return null;
    }

    public Map<Long, ReportProcess> getApproveRefReportProcessInfo(ArrayList arrayList) {
        return null;
    }

    public String buildCentralBillRptName(String tempName, String orgName) {
        return null;
    }

    public Pair<String, Set<Long>> validateApproveBillCanSubmit(Set filterApproveIds) {
        return null;
    }

    public boolean validateApproveBillReportRepeat(DynamicObject[] dynamicObjects) {
        return false;
    }

    public void deleteHasSubmitReport(Set reportProcessIds, Set set) {
    }

    public Entity.RejectStatus getProcessRejectStatus(Long... processIds) {
        return null;
    }
}
