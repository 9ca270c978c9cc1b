/*
 * Acts as a workflow condition that decides whether the approval bill named by the execution's
 * business key matches any approval plan at the current node. It gathers entities and templates
 * from the bill's entries and looks up plans by the plan code held in a process variable named
 * after the node. In a separate transaction it records unmatched codes on the bill, then returns
 * true when at least one plan matched.
 */
package kd.epm.eb.formplugin.centralapproval;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.utils.IDUtils;

public class ApproveWaitCondition implements IWorkflowPlugin {
    private static final Log log = LogFactory.getLog(ApproveWaitCondition.class);
    public ApproveWaitCondition() {
    }

    /**
     * The business key must parse to a bill id; a missing node variable or a failed update ends in
     * KDBizException rather than false.
     */
    @Override
    public boolean hasTrueCondition(AgentExecution execution) {
        Set<Long> reportEntities = new HashSet<>(16);
        Set<Long> entities = new HashSet<>(16);
        Set<Long> templates = new HashSet<>(16);

        String businessKey = execution.getBusinessKey();
        ApproveBill approveBill = ApproveBillUtil.getInstance().getApproveBill(new QFilter("id", "=", IDUtils.toLong(businessKey)));
        List<ApproveBillEntry> approveBillEntries = approveBill.getApproveBillEntries();
        fillBillInfos(approveBillEntries, entities, templates, reportEntities);
        Long model = approveBill.getModel();
        // Falls back to reporting entities when no entry has a central entity or all have 0; e.g.
        // central entities {0} with entities {101, 102} search plans by {101, 102}.
        if (entities.size() == 0 || (entities.size() == 1 && entities.contains(0L))
        ) {
            entities.addAll(reportEntities);
        }
        WorkflowElement<?> element = execution.getCurrentFlowElement();
        String number = element.getNumber();
        // 获取当前节点同一个方案
        Object planNum = execution.getVariable(number);
        // Each node reads its own variable, which may hold several plan codes separated by commas.
        if (planNum == null) {
            throw new KDBizException(ResManager.loadKDString("获取节点方案编码失败。", "", ""));
        }
        List<ApprovePlan> plans = CentralAppBillService.getInstance().getPlanByCenApproveBill(templates, entities, planNum.toString(), model);
        log.info("ApproveWaitCondition.planNum: " + planNum);
        log.info("ApproveWaitCondition.planNum: " + plans.toString());
        // requiresNew commits the wait-plan update apart from the surrounding transaction; on
        // failure that update alone is rolled back before the error is rethrown.
        try (TXHandle tx = TX.requiresNew("updateApprove")) {
            try {
                updateApproveBill(businessKey, planNum, (plans.size() != 0));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ResManager.loadResFormat("审批单据更新方案信息失败：“%1”。",
                        "ApproveWaitCondition_1", "epm-eb-formplugin", e.getMessage()));
            }
        }
        return plans.size() != 0;
    }

    /**
     * Fills the three caller-owned sets, which drop duplicates; an empty list leaves them empty
     * and triggers the caller's fallback.
     */
    protected void fillBillInfos(List<ApproveBillEntry> approveBillEntries,
                                 Set<Long> entities, Set<Long> templates,
                                 Set<Long> reportEntities) {
        approveBillEntries.forEach(e -> {
            entities.add(e.getCentralEntity());
            templates.add(e.getTemplate());
            reportEntities.add(e.getEntity());
        });
    }

    private void updateApproveBill(String businessKey, Object planNums, boolean pass) {
        ApproveBillUtil instance = ApproveBillUtil.getInstance();
        ApproveBill approveBill = instance.getApproveBill(new QFilter("id", "=", IDUtils.toLong(businessKey)));
        if (!pass) {
            if (planNums != null) {
                // Only the whole string is trimmed, so "P1,P2 " gives {"P1","P2"} while "P1, P2"
                // gives {"P1"," P2"}; repeated codes collapse into one.
                String[] split = planNums.toString().trim().split(",");
                approveBill.setCentralWaitPlan(Sets.newHashSet(split));
            }
        } else {
            // A match clears wait plans left by an earlier unmatched pass.
            approveBill.setCentralWaitPlan(new HashSet<>(16));
        }
        instance.save(Collections.singletonList(approveBill));
    }

}
