/*
 * Withdraws submitted approval bills from a report or task view. cancelCommit collects the bill
 * ids of the given reports. It stops with a tip when no id is positive, when a parent organization
 * is already in approval, or when adjustment records exist. Otherwise it runs the unsubmit01
 * operation on eb_approvebill. All messages go to the view resolved in the constructor.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * 撤销提交功能类
 */
public class CommitCancel {

    private IFormView formView =null;
    private IFormPlugin formPlugin=null;

    /**
     * The plugin must be an IReportBySchemePlugin or an IBgTaskExecutePlugin; any other type fails
     * the cast here.
     */
    public CommitCancel(IFormPlugin formPlugin){
        this.formPlugin=formPlugin;
        formView=formPlugin instanceof IReportBySchemePlugin?
                ((IReportBySchemePlugin)formPlugin).getView():((IBgTaskExecutePlugin)formPlugin).getView();
    }

    public void cancelCommit(ApproveBillSubMitInfo bgmBill) {
        Set<Long> approveBillIds = ApproveBillCommon.getApproveBillIds(bgmBill.getRptTemps());
        // At least one id must be greater than 0. Ids of 0 or below are ignored for this check but
        // are still passed to doUnsubmit with the rest.
        if (approveBillIds == null || approveBillIds.size() <= 0 || approveBillIds.parallelStream().
                filter(e -> e.compareTo(0L) > 0).count() <= 0) {
            formView.showTipNotification(ResManager.loadKDString("没有需要撤销提交的单据。", "CommitCancel_02", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 判断上级组织是否已经提交。
        if(checkParentSubmit(approveBillIds,bgmBill)){
            formView.showTipNotification(ResManager.loadKDString("上级组织已经提交，不允许撤销或反审核。", "ApproveBillStatusCheck_02", "epm-eb-business", new Object[0]));
            return;
        }
        ApproveBillSubMitDim sumbitDims = bgmBill.getSubmitDims();
        Long modelId = sumbitDims.getModelId();
        // Any bill that already has adjustment records blocks the whole withdrawal, not just that
        // bill.
        Set<Long> hasAdjs = AdjustRecordHelper.hasAdjustRecords(modelId, approveBillIds);
        if (!hasAdjs.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("以下报表已被审批调整，撤销失败。", "CommitCancel_03", "epm-eb-formplugin", new Object[0]));
            int index = 1;
            // The message numbers every report in bgmBill from 1, for example "1.A；2.B。", not only
            // the reports that have adjustments.
            for (ApproveBillRptTemp reportProcess : bgmBill.getRptTemps()) {
                if (index != 1) {
                    stringBuilder.append("；");
                }
                stringBuilder.append(String.format("%s.%s", index++, reportProcess.getTempName()));
            }
            stringBuilder.append("。");
            formView.showTipNotification(stringBuilder.toString());
        } else {
            doUnsubmit(bgmBill, approveBillIds.toArray());
        }
    }


    /**
     * Builds the period, version, data type and entity members from the submit dimensions. It then
     * asks whether a parent of that entity is in approval for these templates, and any non-null
     * answer blocks the withdrawal.
     */
    private Boolean checkParentSubmit(Set<Long> approveBillIds, ApproveBillSubMitInfo bgmBill) {
        ApproveBillSubMitDim sumbitDims = bgmBill.getSubmitDims();
        Long modelId = sumbitDims.getModelId();
        Set<Long> tempIds = sumbitDims.getTempIds();
        Long viewId=sumbitDims.getViewId();
        Map<String, Long> dimMembers=new HashMap<>(16);
        dimMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(),sumbitDims.getYearPeriodId());
        dimMembers.put(SysDimensionEnum.Version.getNumber(),sumbitDims.getVersionId());
        dimMembers.put(SysDimensionEnum.DataType.getNumber(),sumbitDims.getDataTypeId());
        dimMembers.put(SysDimensionEnum.Entity.getNumber(),sumbitDims.getOrgId());
        return ApproveUtils.getInstance().isParentEntityInApprove(dimMembers,new ArrayList<>(tempIds),modelId,viewId)!=null;
    }

    private void doUnsubmit(ApproveBillSubMitInfo bgmBill, Object[] approveBills) {
        if (approveBills == null || approveBills.length == 0) {
            return;
        }
        OperateOption op = OperateOption.create();
        // Tags the operation with the bgm app. fromreport is added only when the view was not
        // opened with an approveBill value of "1" or "2".
        op.setVariableValue("currbizappid", "bgm");
        if (!isApproveBill()) {
            op.setVariableValue("fromreport", "fromreport");
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate(
                "unsubmit01", "eb_approvebill", approveBills, op);
        // Success shows a short notice, while a failure shows the operation's own result with its
        // per-bill messages.
        if (operationResult.isSuccess()) {
            formView.showSuccessNotification(ResManager.loadKDString("撤销成功", "CommitCommand_0", "epm-eb-formplugin", new Object[0]));
        } else {
            formView.showOperationResult(operationResult);
        }
    }


    /**
     * Counts as an approval-bill view only when the approveBill custom parameter is the string "1"
     * or "2". Any other value or type gives false.
     */
    private boolean isApproveBill() {
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        if (customParams.get("approveBill") != null &&
                ("1".equals(customParams.get("approveBill")) ||
                        "2".equals(customParams.get("approveBill")))) {
            return true;
        }
        return false;
    }
}
