// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// filterEntityRptMap keeps the reports as given (the stand-in keeps no reject-on-report bills to take them out).
package kd.epm.eb.business.approveBill;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.form.IFormView;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

public class RejectOnReportService {

    public static RejectOnReportService getInstance() {
        return new RejectOnReportService();
    }

    public boolean handleRejectOnReportForSubmit(IFormView view, Long modelId, String source, boolean flag) {
        return false;
    }

    public Map<Long, Set<ReportProcess>> filterEntityRptMap(Map entityRptMap) {
        return entityRptMap;
    }

    public void auditSelfRejectBill(Set rejectBillIds) {
    }

    public Map<Long, Set<Long>> getSrcBillRptIds(Set approveBills, Set reportProcessIds) {
        return null;
    }

    public boolean isMatchNewWorkFlow(Long modelId) {
        return false;
    }

    public void createRejectBill(Set approveBillIds, Set reportProcessIds, String operation) {
    }

    public boolean handleRejectOnReportForAudit(HashSet approveIds, HashSet processIds) {
        return false;
    }

    public Set<Long> getRejectOnReports(Set processIds) {
        return new HashSet<>(); // none of them: the stand-in keeps no reject-on-report bills
    }

    public void createAndSubmitBills(Set processIds) {
    }

    public Set<String> getRejectReportNames(Set rejectOnReports) {
        return null;
    }

    public void updateRejectStatus2FinishWithMsg(Set bills, Set processIds) {
    }
}
