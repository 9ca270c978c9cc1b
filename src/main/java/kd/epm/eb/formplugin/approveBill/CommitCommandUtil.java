/*
 * Supports the report submission flow. It opens modal confirmation forms with close callbacks,
 * builds warning text, and gathers report processes by organization. The warnings cover
 * subordinate organizations whose approve bills are still in review, and subordinate reports that
 * a parent submission will carry along. The submit info travels between forms as a byte-serialized
 * custom parameter or through the page cache key "commitrptinfo". doCommitByNotPromptConfirm can
 * only reopen the range form if that key was filled before the confirmation closed. The two check
 * methods build their text through the public build methods, which return newline-separated
 * numbered lines.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;
import kd.epm.eb.formplugin.report.submission.vo.ReportSubmitRangeViewParam;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 提报状态功能 - 一些提交命令的工具类，抽出来使之复用
 */
public class CommitCommandUtil {


    /**
     * 显示字段错误消息
     * @param result 操作结果
     * @param formView view
     */
    public static void showErrInfo(OperationResult result, IFormView formView) {
        // The dialog appears only when errors exist; the bill count is set to the error count so
        // the shown summary matches the listed errors.
        if (result.getAllErrorInfo().size() > 0) {
            result.setBillCount(result.getAllErrorInfo().size());
            formView.showOperationResult(result);
        }
    }

    /**
     * 弹出表单并将当前表单作为关闭回调事件回调参数
     * @param bgmBill 封装的数据信息
     * @param formView 视图
     * @param formId 将要弹出的表单唯一标识
     * @param formPlugin 关闭回调插件
     */
    public static void showConfirmFormWithCloseCallBack(ApproveBillSubMitInfo bgmBill,
                                                        IFormView formView, String formId, IFormPlugin formPlugin){
        // The page cache values under "select_org" and "submitType" are copied into custom params.
        // The opened form receives bgmBill as serialized bytes under "rptinfo" and has to
        // deserialize it to read it.
        FormShowParameter parameter = new FormShowParameter();
        // 弹出表单标识
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("selectOrg",formView.getPageCache().get("select_org"));
        parameter.setCustomParam("submitType", formView.getPageCache().get("submitType"));
        parameter.setCustomParam("rptinfo",  ObjectSerialUtil.toByteSerialized(bgmBill));
        if (formPlugin != null) {
           // The caller's closed-callback handler must react to the action key "commit"; with no
           // plugin, the form closes without a callback.
           parameter.setCloseCallBack(new CloseCallBack(formPlugin,"commit"));
        }
        // Only for a submit started inside an approve bill is the modal height fixed at 825px;
        // otherwise the form's own size applies.
        if (bgmBill.isSubmitInApproveBill()) {
            final StyleCss styleCss = new StyleCss();
            styleCss.setHeight("825px");
            parameter.getOpenStyle().setInlineStyleCss(styleCss);
        }
        formView.showForm(parameter);

    }

    /**
     * 将本次不再提示勾选项存入缓存，并进行提交
     * @param returnDataMap 获取返回确认框的参数
     * @param modelId 模型id
     * @param userId 用户id
     * @param pageCache getPageCache
     * @param view IFormView
     */
    public static void doCommitByNotPromptConfirm(Map<String, Object> returnDataMap, Long modelId, Long userId,
                                                   IPageCache pageCache, IFormView view, IFormPlugin formPlugin) {
        // Any null argument, or an empty model or user id by IDUtils.isEmptyLong, ends the call
        // silently with nothing saved or opened.
        if (returnDataMap == null || IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(userId)
        || pageCache == null || view == null)
            return;

        // 本次不再提示勾选框（只保存用户勾选）
        ApproveBillUtil.saveUserSelNotPrompt(returnDataMap,modelId,userId);

        // Only the exact string "true" counts as confirmation; null or any other value leaves just
        // the saved not-prompt choice and opens nothing.
        String result = (String)returnDataMap.get("result");
        if ("true".equals(result)) {
            // The "isexcelkip" flag is set to "1" in the page cache before the dimension range
            // selection opens.
            pageCache.put("isexcelkip","1");
            // 打开/弹出选择维度度界面
            String rptInfoCache = pageCache.get("commitrptinfo");
            // If "commitrptinfo" was never cached or is empty, the flag is still set but no form
            // is opened.
            if (StringUtils.isNotEmpty(rptInfoCache)) {
                ApproveBillSubMitInfo rptInfo = (ApproveBillSubMitInfo) kd.epm.eb.common.utils.ObjectSerialUtil.deSerializedBytes(rptInfoCache);
                CommitCommandUtil.showConfirmFormWithCloseCallBack(rptInfo, view, "bgm_dimrangeselect", formPlugin);
            }
        }
    }

    /**
     * 弹出提示层，根据提示信息选择是或否
     * @param unPreparedList 未编制的报表
     * @param formView formView
     * @param formId 表单id
     * @param closeCallBackKey 关闭弹出界面的回传标识
     * @param title 提示语
     */
    public static void showNotPromptConfirmWithCloseCallBack(List<ApproveBillRptTemp> unPreparedList, IFormView formView, String formId, IFormPlugin formPlugin, String title, String closeCallBackKey, Long modelId, Long orgViewId){
        // A null or empty list shows nothing, so callers may pass the raw unprepared list without
        // checking it.
        if(CollectionUtils.isEmpty(unPreparedList)){
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        // 按组织名称加载提示信息
        List<String> message = new ArrayList<>(unPreparedList.size());
        // Organization names are resolved in the Entity dimension under orgViewId. When a member
        // is missing, the line falls back to a message naming only the template.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        Member member = null;
        for(ApproveBillRptTemp rptTemp : unPreparedList){
            member = dimension.getMember(orgViewId,rptTemp.getOrgId());
            if(member != null){
                message.add(ResManager.loadResFormat("组织“%1”的报表“%2”为未编制状态","CommitCommandUtil_7","epm-eb-formplugin"
                        ,member.getName(),rptTemp.getTempName()));
            } else {
                message.add(ResManager.loadResFormat("报表：%1未编制。","CommitCommandUtil_0","epm-eb-formplugin",rptTemp.getTempName()));
            }
        }
        // The incoming title is overwritten and used as the prefix of the prompt, with the list
        // size as the count; for title "A" and 3 reports the text reads "A存在3张状态为未编制的报表，是否继续提交？".
        title = ResManager.loadResFormat("%1存在%2张状态为未编制的报表，是否继续提交？","CommitCommandUtil_1","epm-eb-formplugin",title,unPreparedList.size());

        // 弹出表单标识
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title",title);
        parameter.setCustomParam("message",message);
        // closeCallBackKey is passed both as "opentype" and as the callback action key. The opened
        // form and the closed-callback handler can therefore both tell which confirmation this
        // was.
        parameter.setCustomParam("opentype", closeCallBackKey);
        if (formPlugin != null) {
            parameter.setCloseCallBack(new CloseCallBack(formPlugin,closeCallBackKey));
        }
        formView.showForm(parameter);
    }

    /**
     * 校验是否有下级未审核通过的审批单
     */
    public static String checkChildrenApproveBill(ApproveBillSubMitInfo rptInfo) {
        // Returns "" when there are no subordinate organizations or no matching submitted bills.
        // Otherwise it returns one text block per subordinate organization that holds a bill still
        // in SUBMIT status for the submitted templates.
        StringBuilder commitMsg = new StringBuilder();
        ApproveBillSubMitDim submitDims = rptInfo.getSubmitDims();
        Set<Long> templateIdSet = submitDims.getTempIds();
        Long modelId = submitDims.getModelId();
        Long viewId = submitDims.getViewId();
        Long entityId = submitDims.getOrgId();
        Long periodId = submitDims.getYearPeriodId();
        Long dataTypeId = submitDims.getDataTypeId();
        Long versionId = submitDims.getVersionId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 获取下级组织范围（不包含本组织）
        Set<Long> entityIdSetByRange = MemberHelper.getEntityIdSetByView(modelCacheHelper,
                viewId, entityId, RangeEnum.VALUE_50.getValue());
        // The range lookup with VALUE_50 is followed by removing the organization itself, so only
        // subordinates remain; the returned set is changed in place.
        entityIdSetByRange.remove(entityId);
        if (CollectionUtils.isEmpty(entityIdSetByRange)) {
            return "";
        }
        // Bills are loaded for the whole model, period, data type and version in SUBMIT status;
        // the filtering by subordinate organization and template happens in the loop below.
        DynamicObject[] approveBillList = ApproveBillHelper.getApproveBillListByStatus(modelId,  periodId, dataTypeId, versionId,
                Lists.newArrayList(ApproveBillStatus.SUBMIT.getNumber()));
        Set<String> approveIds = new HashSet<>(16);
        Map<Long, String> templateNameMap = new HashMap<>(16);
        // Maps organization id to approve bill id to the submitted template ids that the bill
        // contains. templateNameMap and approveIds are filled in the same step, so every template
        // id placed here has a name.
        Map<Long, Map<String, Set<Long>>> entityApproveMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : approveBillList) {
            long orgId = dynamicObject.getLong("eborgid.id");
            String approveId = dynamicObject.getString("id");
            if (!entityIdSetByRange.contains(orgId)) {
                continue;
            }
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryEntity) {
                DynamicObject templateDy = object.getDynamicObject("tempid");
                long aLong = templateDy.getLong("id");
                if (!templateIdSet.contains(aLong)) {
                    continue;
                }
                Map<String, Set<Long>> approveTemplateMap = entityApproveMap.computeIfAbsent(orgId, v -> new HashMap<>(16));
                Set<Long> templateSet = approveTemplateMap.computeIfAbsent(approveId, v -> new HashSet<>(16));
                templateSet.add(aLong);
                templateNameMap.put(aLong, templateDy.getString("name"));
                approveIds.add(approveId);
            }
        }
        String[] pks = approveIds.toArray(new String[0]);
        // Workflow node statuses are fetched in one call for all collected bill ids and are keyed
        // by those same ids.
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(pks);

        Map<String, List<String>> auditorMap = new HashMap<>(16);
        for (Map.Entry<String, List<BizProcessStatus>> entry : allPro.entrySet()) {
            String pkid = entry.getKey();
            List<BizProcessStatus> node = entry.getValue();
            node.forEach(e-> {
                // Only nodes whose process status is "1" contribute auditors. Blank participant
                // names are skipped, commas become "、", and a name already listed for the same
                // bill is not added again.
                if(e.getProcessStatus().equals("1")){
                    String auditor = e.getParticipantName();
                    if(auditor ==null || "".equals(auditor.trim())){
                        // Inside the lambda this return skips only the current node, not the whole
                        // bill.
                        return;
                    }
                    List<String> auditors = auditorMap.computeIfAbsent(pkid, k -> new ArrayList<>(16));
                    if (!auditors.contains(auditor.replace(",", "、"))) {
                        auditors.add(auditor.replace(",", "、"));
                    }
                }
            });
        }
        for (Map.Entry<Long, Map<String, Set<Long>>> entry : entityApproveMap.entrySet()) {
            Long entity =entry.getKey();
            // The organization name comes from the model cache Entity dimension under the submit
            // view id.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entity);
            Map<String, Set<Long>> approveMap = entry.getValue();
            String tips = buildChildrenApproveBillTemplateTips(member.getName(), approveMap, templateNameMap, auditorMap);
            commitMsg.append(tips).append("\n");
        }
        // Each block already ends in "\n" and another "\n" is appended, so blocks are separated by
        // a blank line. The substring drops only the final added newline.
        return StringUtils.isEmpty(commitMsg.toString()) ? "" : commitMsg.substring(0, commitMsg.length() - 1);
    }

    public static String buildChildrenApproveBillTemplateTips(String entityName, Map<String, Set<Long>> approveMap,
                                                              Map<Long, String> templateNameMap, Map<String, List<String>> auditorMap) {
        String tipsTitle = ResManager.loadKDString("下级组织%1$s的报表未审核通过，提交上级组织审批的报表数据仍可能发生变动，提交失败。"
                ,"CommitCommandUtil_2","epm-eb-formplugin");
        StringBuilder stringBuilder = new StringBuilder();
        String report = ResManager.loadKDString("报表：","CommitCommandUtil_3","epm-eb-formplugin");
        String audit = ResManager.loadKDString("审核人：","CommitCommandUtil_4","epm-eb-formplugin");
        // The title resource uses the positional placeholder %1$s, which String.format fills with
        // entityName.
        stringBuilder.append(String.format(tipsTitle, entityName)).append("\n");
        int index = 1;
        int totalCount = 0;
        // totalCount is the sum of all template set sizes and decides which numbered line gets the
        // closing "。"; for an empty approveMap it stays 0 and no lines are written.
        Optional<Integer> optional = approveMap.values().stream().
                map(Set::size).reduce(Integer::sum);
        if (optional.isPresent()) {
            totalCount = optional.get();
        }
        for (Map.Entry<String, Set<Long>> entry : approveMap.entrySet()) {
            // 审核人
            List<String> auditorList = auditorMap.get(entry.getKey());
            String auditorName = "";
            if (CollectionUtils.isNotEmpty(auditorList)) {
                // Several auditors of one bill are joined with ";". When no auditor was recorded,
                // the "审核人：" part is left off that bill's lines.
                auditorName = String.join(";", auditorList);
            }
            Set<Long> templateIds = entry.getValue();
            boolean needAppendAudit = StringUtils.isNotEmpty(auditorName);
            for (Long templateId : templateIds) {
                StringBuilder templateTips = new StringBuilder();
                String templateName = templateNameMap.get(templateId);

                templateTips.append(index).append(".").append(report).append(entityName).append("-").append(templateName);
                if (needAppendAudit) {
                    templateTips.append("，").append(audit).append(auditorName);
                }
                if (index != totalCount) {
                    templateTips.append("；");
                } else {
                    templateTips.append("。");
                }
                stringBuilder.append(templateTips).append("\n");
                index += 1;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 构建提交消息，校验下级是否被动提交
     * @param rptInfo rptInfo
     * @return 被动提交消息
     */
    public static String checkChildPassiveCommit(ApproveBillSubMitInfo rptInfo,List<Object> successPkIds) {
        ApproveBillSubMitDim submitDims = rptInfo.getSubmitDims();
        Set<Long> templateIdSet = submitDims.getTempIds();
        Long modelId = submitDims.getModelId();
        Long viewId = submitDims.getViewId();
        Long entityId = submitDims.getOrgId();
        Long periodId = submitDims.getYearPeriodId();
        Long dataTypeId = submitDims.getDataTypeId();
        Long versionId = submitDims.getVersionId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> entityIdSetByRange =  MemberHelper.getEntityIdSetByView(modelCacheHelper,
                viewId, entityId, RangeEnum.VALUE_50.getValue());
        entityIdSetByRange.remove(entityId);
        if (CollectionUtils.isEmpty(entityIdSetByRange)) {
            return "";
        }
        // Loads the subordinates' report processes for the submitted templates in the same view,
        // period, data type and version.
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId,
                viewId, entityIdSetByRange,
                templateIdSet,
                periodId,
                dataTypeId,
                versionId);
        // successPkIds.contains uses equals on the stored objects, so the ids must have the same
        // type as getApproveBillId returns to match.
        List<ReportProcess> passiveReportProcess = reportProcessList.stream().filter(
                reportProcess -> successPkIds.contains(reportProcess.getApproveBillId())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(passiveReportProcess)) {
            return "";
        }
        // Status "5" and "9" processes are dropped, and template and organization membership is
        // checked again before the text is built.
        List<ReportProcess> passiveReport = passiveReportProcess.stream().filter(
                reportProcess -> !"5".equals(reportProcess.getStatus())
                        && !"9".equals(reportProcess.getStatus())
                        && templateIdSet.contains(reportProcess.getTemplateId())
                        && entityIdSetByRange.contains(reportProcess.getEntityId())).collect(Collectors.toList());
        // Template names come from a cached load of "eb_templateentity" by the distinct template
        // ids of the kept processes.
        Map<Object, DynamicObject> templateMap = BusinessDataServiceHelper.loadFromCache(
                passiveReport.stream().map(ReportProcess::getTemplateId).distinct().toArray(), "eb_templateentity");
        return buildChildrenPassiveMsg(passiveReport, modelCacheHelper, templateMap, viewId);
    }

    /**
     * Builds a header line followed by lines numbered 1..n, each ending in "；" except the last,
     * which ends in "。". The final newline is trimmed, and an empty or null list gives "".
     */
    public static String buildChildrenPassiveMsg(List<ReportProcess> passiveReport, IModelCacheHelper modelCacheHelper,
                                                  Map<Object, DynamicObject> templateMap, Long viewId) {
        if (CollectionUtils.isNotEmpty(passiveReport)) {
            StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("提交上级组织的报表会将下级组织未提交的报表一起提交，下级组织未" +
                    "提交的报表如下：","CommitCommandUtil_6","epm-eb-formplugin"));
            stringBuilder.append("\n");
            String entity = ResManager.loadKDString("组织：","CommitCommandUtil_5","epm-eb-formplugin");
            String report = ResManager.loadKDString("报表：","CommitCommandUtil_3","epm-eb-formplugin");
            for(int i = 1; i <= passiveReport.size(); i++) {
                ReportProcess reportProcess = passiveReport.get(i - 1);
                StringBuilder tips = new StringBuilder();
                // Each line reads "组织：<organization name>，报表：<template name>"; the organization
                // name is taken from the model cache Entity dimension under viewId.
                tips.append(i).append(".").append(entity).append(modelCacheHelper.getMember(
                        SysDimensionEnum.Entity.getNumber(), viewId, reportProcess.getEntityId()).getName())
                        .append("，").append(report).append(templateMap.get(reportProcess.getTemplateId()).getString("name"));
                if (i != passiveReport.size()) {
                    tips.append("；");
                } else {
                    tips.append("。");
                }
                stringBuilder.append(tips).append("\n");
            }
            return stringBuilder.substring(0, stringBuilder.length() - 1);
        }
        return "";
    }

    /**
     * Returns an insertion-ordered map of organization id to an ordered set of report processes
     * whose status is in RPTFILTERSTATUS. How the map is built depends on the submit type and
     * entry. processTaskIdMap is filled only on the task path, with process id mapped to task id.
     */
    public static Map<Long, Set<ReportProcess>> initReportProcessListMap(Set<Long> submitEntityIds,
                                                                               Map<Long, Long> processTaskIdMap,
                                                                               ReportSubmitRangeViewParam params,
                                                                               IFormView formView) {
        Map<Long, Set<ReportProcess>> result = new LinkedHashMap<>(16);
        if (params == null) {
            return result;
        }
        // Batch submit uses only the processes the user selected, limited to organizations in
        // submitEntityIds. It returns right after, without reading the entry type.
        if (params.getReportSubmitTypeEnum() == ReportSubmitTypeEnum.batch_report_commit) {
            // 批量提报：只处理所选组织下选中的报表
            Map<Long, Set<Long>> selectEntityReportProcessMap = params.getSelectEntityReportProcessMap();
            Set<Long> selectRptIds = new HashSet<>(16);
            // A null or empty selection map leaves the result empty.
            if (selectEntityReportProcessMap != null && selectEntityReportProcessMap.size() > 0) {
                for (Map.Entry<Long, Set<Long>> entry : selectEntityReportProcessMap.entrySet()) {
                    if (!submitEntityIds.contains(entry.getKey())) {
                        continue;
                    }
                    selectRptIds.addAll(entry.getValue());
                }
                List<ReportProcess> reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(selectRptIds);
                for (ReportProcess process : reportProcess) {
                    // The entry is created before the status check, so an organization whose
                    // selected processes are all filtered out still appears with an empty set.
                    Set<ReportProcess> reportProcesses = result.computeIfAbsent(process.getEntityId(), t -> new LinkedHashSet<>(16));
                    if (!ReportSubmitRangeController.RPTFILTERSTATUS.contains(process.getStatus())) {
                        continue;
                    }
                    reportProcesses.add(process);
                }
            }
            return result;
        }
        ProcessTypeEnum reportSubmitEnterEnum = params.getReportSubmitEnterEnum();
        Long modelId = params.getModelId();
        Long periodId = params.getPeriodId();
        Long dataTypeId = params.getDataTypeId();
        Long versionId = params.getVersionId();
        Long schemeId = params.getSchemeId();
        Long entityViewId = params.getEntityViewId();
        Long schemeAssignId = params.getSchemeAssignId();
        // 准备数据
        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
        // Scheme entry: the scheme's template set is replaced by the ids returned by the sort
        // service, and the helper's map is returned directly. processTaskIdMap is not touched on
        // this path.
        if (reportSubmitEnterEnum == ProcessTypeEnum.REPORT) {
            // 方案下的所有报表
            Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(modelId, schemeId);
            List<Long> templateSortIds = ReportSchemeTemplateSortService.getInstance().getTemplateIdsBySort(schemeAssignId, templateTreeIdSet);
            templateTreeIdSet.clear();
            templateTreeIdSet.addAll(templateSortIds);
            return new ReportPreparationListHelper().getCurrentUserReportProcessListMap(modelId, periodId, dataTypeId, versionId,
                    ModelCacheContext.getOrCreate(modelId), entityViewId, schemeId,
                    submitEntityIds, templateTreeIdSet, ReportSubmitRangeController.RPTFILTERSTATUS);
        } else if (reportSubmitEnterEnum == ProcessTypeEnum.TASK) {
            // Task entry: reads the task list rows for the submitting organizations; the task list
            // id is passed as a string.
            List<Map<String, Object>> taskProcessList = new ListPanelDraw(modelId, params.getRole(),
                    params.getTaskListId() + "",
                    null, null, null, formView, false).getTaskProcessList(submitEntityIds, 0L);
            Map<ReportProcess, ReportProcess> reportProcessMap = ReportSubmitRangeController.getInstance().getReportProcessMap(modelId,
                    periodId, dataTypeId, versionId, submitEntityIds, null);
            // 结果排序
            taskProcessList.sort((o1, o2) -> {
                Long taskId1 = IDUtils.toLong(o1.get("taskid"));
                Long taskId2 = IDUtils.toLong(o2.get("taskid"));
                if (taskId1.equals(taskId2)) {
                    Long tempSeq1 = IDUtils.toLong(o1.get("tempseq"));
                    Long tempSeq2 = IDUtils.toLong(o2.get("tempseq"));
                    return Long.compare(tempSeq1, tempSeq2);
                }
                return Long.compare(taskId1, taskId2);
            });
            for (Map<String, Object> row : taskProcessList) {
                Long orgid = IDUtils.toLong(row.get("orgid"));
                Long templateId = IDUtils.toLong(row.get("template"));
                // 只收集已存在且状态可提交的报表进程
                Set<ReportProcess> reportProcesses = result.computeIfAbsent(orgid, t -> new LinkedHashSet<>(16));
                // Builds a ReportProcess from the six dimension ids as a lookup key into the
                // processes loaded from the database.
                ReportProcess reportProcess = new ReportProcess(modelId, templateId, orgid, periodId, dataTypeId, versionId);
                ReportProcess reportProcessFromDb = reportProcessMap.get(reportProcess);
                if (reportProcessFromDb == null || !ReportSubmitRangeController.RPTFILTERSTATUS.contains(reportProcessFromDb.getStatus())) {
                    continue;
                }
                reportProcesses.add(reportProcessFromDb);
                if (processTaskIdMap != null) {
                    // If one process appears in rows of several tasks, the set keeps it once,
                    // while the map keeps the task id from the last row after sorting.
                    processTaskIdMap.put(reportProcessFromDb.getId(), IDUtils.toLong(row.get("taskid")));
                }
            }
        }
        // Any entry type other than scheme or task returns an empty map.
        return result;
    }
}
