/*
 * Static helpers for the approval-bill flow. They reset a report process to temp-saved, ask for
 * confirmation before an entity commit, store a user's "do not prompt again" choice, and refresh
 * each report's status and approval-bill id. doEntityCommitClick reads, through isNoAgainPrompt,
 * the eb_userselnotprompt rows that saveUserSelNotPrompt writes, keyed by model and user.
 * updateRptInfos changes the passed report objects in place, using status strings fetched by
 * report id.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

import org.apache.commons.collections4.CollectionUtils;

public class ApproveBillUtil {

    /**
     * Loads the template, entity, period, data type and version of the process record and asks the
     * report-process service to set that one template to TEMPSAVE. If no record matches processId,
     * nothing is changed.
     */
    public static void updateReportStatus(Long modelId, Long processId, Long entityViewId) {
        QFilter qFilter = new QFilter("id", "=", processId);
        DynamicObject process = QueryServiceHelper.queryOne("eb_reportprocess", "template,entity,period,dataType,version", qFilter.toArray());

        if (process != null) {
            Set<Long> templateIdSet = new HashSet<>();
            templateIdSet.add(process.getLong("template"));
            UpdateRptProcessStatusRequest updateRptProcessStatusRequest =
                    new UpdateRptProcessStatusRequest(modelId, entityViewId, templateIdSet, process.getLong("entity"),
                            process.getLong("period"), process.getLong("dataType"), process.getLong("version"), 0L, BgTaskStateEnum.TEMPSAVE);
            ReportProcessAggService.getInstance().updateReportProcessStatus(updateRptProcessStatusRequest);
        }
    }

    /**
     * Returns silently when the plugin, view, cache, model id or user id is missing. It also shows
     * nothing when rptTemps is null or empty.
     */
    public static void doEntityCommitClick(Collection<ApproveBillRptTemp> rptTemps, IBgTaskExecutePlugin formPlugin, IFormView formView, IPageCache pageCache,
                                           Long modelId, Long userId, String tip, String key, Long orgViewId) {
        if (formPlugin == null || formView == null || pageCache == null ||
                IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(userId)) {
            return;
        }
        //判断是否有未准备报表,有，并且没有“不再提示”，则提示未准备报表
        if (CollectionUtils.isNotEmpty(rptTemps)) {
            boolean hasUnPrepared = rptTemps.stream().anyMatch
                    (e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus()));
            boolean noAgainPrompt = isNoAgainPrompt(modelId, userId);
            boolean isUnWeaveReportConfirm = ControlParamsSettingUtil.getUnWeaveReportConfirm(modelId);
            // The not-prompt dialog is used only when at least one report is unprepared, the user
            // has not opted out, and the model's control parameter asks for confirmation. In every
            // other case a plain Yes/No confirm with callback id key is shown.
            if (hasUnPrepared && !noAgainPrompt && isUnWeaveReportConfirm) {
                List<ApproveBillRptTemp> unPreparedList = rptTemps.stream().filter
                        (e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus())).collect(Collectors.toList());
                // Only the unprepared reports go to this dialog. Its callback id
                // "orgcommit_notpromptconfirm" differs from key, so the calling plugin must handle
                // both replies.
                CommitCommandUtil.showNotPromptConfirmWithCloseCallBack(unPreparedList, formView, "eb_notprompt_confirm", formPlugin, tip, "orgcommit_notpromptconfirm", modelId, orgViewId);
            } else {
                formView.showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
            }
        }
    }

    /**
     * Gives true only when a row for this model and user has noagainprompt set. A missing model or
     * user id gives false without querying.
     */
    public static boolean isNoAgainPrompt(Long modelId, Long userId) {
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(userId)) {
            return false;
        }
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter userQf = new QFilter("user", "=", userId);
        QFilter noAgainPromptQf = new QFilter("noagainprompt", "=", true);
        return QueryServiceHelper.exists("eb_userselnotprompt", new QFilter[]{modelQf, userQf, noAgainPromptQf});
    }

    public static void saveUserSelNotPrompt(Map<String, Object> returnDataMap, Long modelId, Long userId) {
        if (returnDataMap == null || IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(userId)) {
            return;
        }
        // The map must hold a Boolean under noagainprompt, because the check below unboxes it.
        // result must be the string "true" before anything is stored.
        Boolean noAgainPrompt = (Boolean) returnDataMap.get("noagainprompt");
        String result = (String) returnDataMap.get("result");

        if (noAgainPrompt && "true".equals(result)) {
            //已有数据先删除
            QFilter modelQf = new QFilter("model", "=", modelId);
            QFilter userQf = new QFilter("user", "=", userId);
            DeleteServiceHelper.delete("eb_userselnotprompt", new QFilter[]{modelQf, userQf});

            // After the delete above, this save leaves exactly one row for the model and user
            // pair, so isNoAgainPrompt sees a single current choice.
            DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("eb_userselnotprompt");
            newObj.set("model", modelId);
            newObj.set("user", userId);
            newObj.set("noagainprompt", true);
            SaveServiceHelper.save(new DynamicObject[]{newObj});
        }
    }


    /**
     * 更新报表的状态和审批单id
     */
    public static void updateRptInfos(Collection<ApproveBillRptTemp>rptTemps) {
        if (rptTemps==null||rptTemps.size()==0) {
            return;
        }
        // Report ids are deduplicated before the query. Every temp sharing an id then reads the
        // same info string.
        Set<Long>rptIds=new HashSet<>(rptTemps.size());
        rptTemps.forEach(e->{
            rptIds.add(e.getRptId());
        });
        // Each info string holds a status, optionally followed by "!" and an approval-bill id.
        Map<Long, String>processOtherInfos=ApproveBillQuery.getInstance().getProcessOtherInfos(rptIds);
        if (processOtherInfos==null||processOtherInfos.size()==0) {
            return;
        }
        String processOtherInfo=null;
        String[]split=null;
        // Worked cases: "S!123" gives status S and bill 123; "S" or "S!" gives bill 0; a report
        // missing from the map gets UNSTARTED and bill 0. If the whole map is empty, the method
        // has already returned and no temp is changed.
        for(ApproveBillRptTemp rptTemp:rptTemps) {
            processOtherInfo=processOtherInfos.get(rptTemp.getRptId());
            String bill="0";
            String status=BgTaskStateEnum.UNSTARTED.getNumber();
            if(StringUtils.isNotEmpty(processOtherInfo)) {
                split=processOtherInfo.split("!");
                status=split[0];
                if(split.length>1&&StringUtils.isNotEmpty(split[1])) {
                    bill=split[1];
                }
            }
            rptTemp.setStatus(status);
            rptTemp.setApproveBillId(IDUtils.toLong(bill));
        }
    }
}
