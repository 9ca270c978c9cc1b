package kd.epm.eb.formplugin.ruleexec.command;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.List;

import kd.epm.eb.formplugin.ruleexec.service.ReportRuleExecJobCacheHelper;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleExecRequest;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleTaskRequest;
import org.junit.jupiter.api.Test;

/** A report's rule execution, run by its command. */
class ReportRuleExecCommandTest {

    /** Once the run ends, its request leaves the rule-exec job cache it was queued in, so the same request may run again. */
    @Test
    void theFinishedRunLeavesTheRuleExecJobCache() {
        ReportRuleExecRequest request = new ReportRuleExecRequest();
        request.setModelId(1L);
        request.setBizModelId(5L);
        request.setExecMemberMap(new HashMap<>());
        request.setViewMap(new HashMap<>());
        ReportRuleTaskRequest task = new ReportRuleTaskRequest(1L, 77L, List.of(request));
        String key = ReportRuleExecJobCacheHelper.getRuleCaseExecJobInfoCacheKey(1L);
        ReportRuleExecJobCacheHelper.cache(key, task);
        new ReportRuleExecCommand(task).execute();
        assertFalse(ReportRuleExecJobCacheHelper.getJobInfoHashCodeSet(key).contains(request.hashCode()));
    }
}
