/*
 * Singleton controller that checks a report submission request, opens the modal submission-range
 * form, and switches a view in and out of organization-commit selection mode. openSubmitRangeView
 * runs its checks in a fixed order, stopping at the first failure: first whether the scheme or
 * task is usable, then that no selected entity is an ancestor of another, then that no explicitly
 * chosen report process is already underway or completed. Only after all checks pass does it open
 * the form with the serialized parameter. orgCommitVisible, orgCommitCache and
 * isOrgCommitCheckStatus share state through the page-cache key "orgCommitCheck".
 * getReportProcessMap flattens grouped report processes into one lookup map.
 */
package kd.epm.eb.formplugin.report.submission.controller;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.report.submission.vo.ReportSubmitRangeViewParam;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportSubmitRangeController {

    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way to reach it;
     * the class has no instance fields, so one shared instance carries no state between callers.
     */
    private static final ReportSubmitRangeController instance = new ReportSubmitRangeController();

    private ReportSubmitRangeController() {
    }

    public static ReportSubmitRangeController getInstance() {
        return instance;
    }

    public static final Set<String> RPTFILTERSTATUS = Sets.newHashSet(
            BgTaskStateEnum.UNPREPARED.getNumber(),
            BgTaskStateEnum.TEMPSAVE.getNumber(),
            BgTaskStateEnum.INCOMPLETE.getNumber());
    public static final String BTN_ORGCOMMIT_CANCEL = "btn_orgcommit_cancel";
    public static final String BTN_ORGCOMMIT_OK = "btn_orgcommit_ok";
    public static final String SUBMITRANGECALLBACKID="submitRangeCallBackId";

    /**
     * Hides the two commit-mode confirm/cancel buttons; a null view is ignored.
     */
    public void setVisible(IFormView formView){
        if(formView==null){
            return;
        }
        formView.setVisible(false, new String[]{BTN_ORGCOMMIT_CANCEL, BTN_ORGCOMMIT_OK});
    }


    public void openSubmitRangeView(AbstractListPlugin formPlugin, IFormView formView,
                                    ReportSubmitRangeViewParam reportSubmitRangeViewParam){
        if(formView==null||reportSubmitRangeViewParam==null){
            return;
        }
        // checkSubmitRptEnable shows its own error notification, so a false result only needs an
        // early return here.
        if (!checkSubmitRptEnable(formView, reportSubmitRangeViewParam)) {
            return;
        }
        Long entityViewId = reportSubmitRangeViewParam.getEntityViewId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(reportSubmitRangeViewParam.getModelId());
        Set<Long> submitEntityIds = reportSubmitRangeViewParam.getSubmitEntityIds();
        // Batch submission is refused when one selected entity is a parent of another in the
        // entity view; the user gets a tip and no form opens.
        if (getInstance().checkSubmitEntityHasInclude(submitEntityIds, entityViewId, modelCacheHelper)) {
            formView.showTipNotification(
                    ResManager.loadKDString("批量提交只允许选择没有上下级关系的组织，请重新选择提交范围。",
                            "ReportSubmitRangeController_002", "epm-eb-formplugin",
                            new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();

        Map<Long, Set<Long>> selectEntityReportProcessMap = reportSubmitRangeViewParam.getSelectEntityReportProcessMap();
        // When report processes were picked per entity, the id sets of all entities are merged,
        // e.g. {10:{1,2}, 11:{2,3}} becomes {1,2,3}. The statuses are then queried in one round
        // trip.
        if (MapUtils.isNotEmpty(selectEntityReportProcessMap)) {
            Set<Long> reportProcessIds = new HashSet<>(16);
            for (Map.Entry<Long, Set<Long>> entry : selectEntityReportProcessMap.entrySet()) {
                reportProcessIds.addAll(entry.getValue());
            }
            OperationResult operationResult = new OperationResult();
            DynamicObjectCollection dynamicObjects =
                    QueryServiceHelper.query("eb_reportprocess", "id,status,entity.name,template.name",
                            new QFilter("id", "in", reportProcessIds).toArray());
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Each completed or underway process adds its own error naming its entity and
                // template, so every conflicting process is reported together before the method
                // returns.
                if (BgTaskStateEnum.COMPLETED.getNumber().equals(dynamicObject.getString("status"))
                        || BgTaskStateEnum.UNDERWAY.getNumber().equals(dynamicObject.getString("status"))) {
                    String message = ResManager.loadResFormat("组织“%1”的报表“%2”已提交或已完成，不需要提交。",
                            "ReportSubmitRangeController_003", "epm-eb-formplugin",
                            new Object[]{dynamicObject.getString("entity.name"),
                                    dynamicObject.getString("template.name")});
                    ApproveBillCommon.addErrIntoResult("", message, operationResult);
                }
            }
            if (CollectionUtils.isNotEmpty(operationResult.getAllErrorInfo())) {
                formView.showOperationResult(operationResult);
                return;
            }
        } else {
            // With no explicit processes, the child form is told through a custom param to start
            // in org-commit check mode; the value is the string "true".
            formShowParameter.setCustomParam("orgCommitCheck", Boolean.TRUE.toString());
        }
        formShowParameter.setFormId("bgm_reportsubmitrange");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback goes back to formPlugin under SUBMITRANGECALLBACKID, so the caller's
        // close handler must match on that id.
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin,SUBMITRANGECALLBACKID));
        // The whole parameter travels as one Base64 string, so it and everything it references
        // must be serializable by SerializationUtils.
        formShowParameter.setCustomParam("params", SerializationUtils.serializeToBase64(reportSubmitRangeViewParam));
        formView.showForm(formShowParameter);
    }


    /**
     * 检查可否提交报表
     * @return 是否可提交
     */
    public boolean checkSubmitRptEnable(IFormView formView, ReportSubmitRangeViewParam reportSubmitRangeViewParam) {
        // Only the REPORT and TASK entry types are checked; any other value, including null, falls
        // through and returns true. The parameter itself must not be null.
        if (ProcessTypeEnum.REPORT == reportSubmitRangeViewParam.getReportSubmitEnterEnum()) {
            if (ReportHelper.isRptSchemeClosed(reportSubmitRangeViewParam.getSchemeAssignId())) {
                formView.showErrorNotification(
                        ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。",
                                "ReportPreparationListPlugin_41", "epm-eb-formplugin",
                                new Object[0]));
                return false;
            }
        } else if (ProcessTypeEnum.TASK == reportSubmitRangeViewParam.getReportSubmitEnterEnum()) {
            // The helper returns the names of disabled tasks; any non-empty result blocks the
            // operation and is shown in the message.
            String taskNotEnableNames = BgTaskExecuteHelper.isTaskNotEnable(reportSubmitRangeViewParam.getTaskIds());
            if (StringUtils.isNotEmpty(taskNotEnableNames)) {
                formView.showErrorNotification(ResManager.loadResFormat("子任务“%1”未启用，无法进行此操作。",
                        "ReportSubmitRangeController_001", "epm-eb-formplugin",
                        new Object[]{taskNotEnableNames}));
                return false;
            }
        }
        return true;
    }

    /**
     * cancelCommit=false enters commit mode: it shows the confirm/cancel buttons, hides the normal
     * toolbar items and makes the tree multi-select. true reverses all three. The page-cache flag
     * is updated last.
     */
    public void orgCommitVisible(IFormView formView, String treeNumber, boolean cancelCommit, boolean resetNodeCheck,
                                 TreeNode focusNode) {
        if (formView == null) {
            return;
        }
        formView.setVisible(!cancelCommit, BTN_ORGCOMMIT_CANCEL, BTN_ORGCOMMIT_OK);
        formView.setVisible(cancelCommit, "orgcommit", "orgbatchcommit", "lab_tasktransfer", "expand_all",
                "shrink_all", "expand_current", "shrink_current");
        final TreeView treeView = (TreeView) formView.getControl(treeNumber);
        // Returning here also skips orgCommitCache, so the cached mode flag is left unchanged when
        // treeNumber names no tree control.
        if (treeView == null) {
            return;
        }
        treeView.setMulti(!cancelCommit);
        if (resetNodeCheck) {
            // Unchecking runs before focusNode is checked, so a reset never clears the focused
            // node.
            treeView.uncheckNodes(treeView.getTreeState().getCheckedNodeIds());
        }
        if (focusNode != null) {
            treeView.checkNode(focusNode);
        }
        orgCommitCache(formView, cancelCommit);
    }

    public void orgCommitEnable(IFormView formView, boolean cancelCommit) {
        if (formView == null) {
            return;
        }
        // These batch actions are enabled only outside commit mode, i.e. when cancelCommit is
        // true.
        formView.setEnable(cancelCommit, "btn_batchcommit", "btn_batchcancel", "btn_batchapprove",
                "btn_batchunapprove", "batch_commit", "examinecheck_inlist", "examinereport_inlist",
                "batchcheck_inlist", "btn_more_l");
    }

    public void orgCommitCache(IFormView formView, boolean cancelCommit) {
        if (formView == null) {
            return;
        }
        // The flag is present only while in commit mode; leaving the mode removes it rather than
        // storing "false".
        if (cancelCommit) {
            formView.getPageCache().remove("orgCommitCheck");
        } else {
            formView.getPageCache().put("orgCommitCheck", Boolean.TRUE.toString());
        }
    }

    public boolean isOrgCommitCheckStatus(IFormView formView) {
        if (formView == null) {
            return false;
        }
        final String orgCommitCheck = formView.getPageCache().get("orgCommitCheck");
        // An absent key or any value other than "true" counts as not in commit mode.
        return Boolean.TRUE.toString().equals(orgCommitCheck);
    }


    /**
     * Each process maps to itself, so callers can fetch the stored instance with any equal
     * ReportProcess; lookup therefore depends on ReportProcess's equals and hashCode. If equal
     * processes appear in several lists, HashMap keeps the first key and the last value.
     */
    public Map<ReportProcess, ReportProcess>
    getReportProcessMap(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                        Set<Long> entityIdSet, Set<Long> templateIdSet) {
        Map<ReportProcess, ReportProcess> reportProcessMap = new HashMap<>(16);

        Map<Long, List<ReportProcess>> reportProcessListMap = ReportProcessAggService.getInstance().
                getReportProcessListMap(modelId, periodId, dataTypeId, versionId, entityIdSet, templateIdSet);
        for (Map.Entry<Long, List<ReportProcess>> entry : reportProcessListMap.entrySet()) {
            for (ReportProcess reportProcess : entry.getValue()) {
                reportProcessMap.put(reportProcess, reportProcess);
            }
        }
        return reportProcessMap;
    }


    /**
     * Returns true as soon as a selected entity's parent list holds another selected id, e.g. {A,
     * B} with A above B. Entities with no member in the view are skipped. An empty set returns
     * false, and a null set throws.
     */
    public boolean checkSubmitEntityHasInclude(Set<Long> submitEntityIds, Long entityViewId,
                                               IModelCacheHelper modelCacheHelper) {
        for (Long entryOrgId : submitEntityIds) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entryOrgId);
            if (member != null) {
                List<Member> parents = modelCacheHelper.getParents(entityViewId, member, false);
                for (Member parent : parents) {
                    if (submitEntityIds.contains(parent.getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
