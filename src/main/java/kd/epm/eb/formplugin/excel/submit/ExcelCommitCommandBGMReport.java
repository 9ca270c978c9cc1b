/*
 * Report-level commit command for Excel submissions. It does not read selected templates from the
 * form view or page cache; each selection lookup goes through ExcelReportSubMitCommon using the
 * submit parameters given at construction. The approve-bill info built by the base class is
 * serialized into the page cache under rptinfo, and cancellation uses ExcelCommitCancel. Period,
 * version and data-type info is fetched in single mode even for a batch request, and the business
 * model id step is skipped.
 */
package kd.epm.eb.formplugin.excel.submit;

import java.util.Collection;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.approveBill.CommitCancel;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReport;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * 报表 提交
 *
 */
public class ExcelCommitCommandBGMReport extends CommitCommandBGMReport {
    /**
     * Null when the command is built from a button name alone; the selection lookup then passes
     * null to the helper.
     */
    protected ExcelReportSubMitParams reportSubmitParams = null;

    public ExcelCommitCommandBGMReport(String btnName) {
        super(btnName);
    }

    public ExcelCommitCommandBGMReport(ExcelReportSubMitParams reportSubmitParams) {
        // A null reportSubmitParams throws NullPointerException here, because the button name is
        // read from it before the field is set.
        super(reportSubmitParams.getBtnName());
        this.reportSubmitParams = reportSubmitParams;
    }

    @Override
    protected CommitCancel getCommitCancelPlugin(IBgTaskExecutePlugin formPlugin) {
        return new ExcelCommitCancel(formPlugin);
    }


    @Override
    protected ApproveBillSubMitInfo getApproveBillParams(String btnName, Collection<ApproveBillRptTemp> approveRptTemps) {
        ApproveBillSubMitInfo returns = super.getApproveBillParams(btnName, approveRptTemps);
        // pageCache is inherited from the base command; the serialized submit info is kept there
        // under rptinfo.
        pageCache.put("rptinfo", ObjectSerialUtil.toByteSerialized(returns));
        return returns;
    }

    /**
     * 获取期间版本信息 和 单据数据类型
     */
    @Override
    protected void getPeiodVersionDataTypeInfoBatch(ApproveBillSubMitInfo bgmBill) {
        // The batch request is answered by the single-report variant.
        super.getPeiodVersionDataTypeInfoSingle(bgmBill);
    }


    @Override
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewSingle(IPageCache pageCache) {
        // Both single-report overloads ignore their arguments and return the batch selection from
        // the submit parameters.
        return getBGMSelectedTempRPTFromViewBatch(formView);
    }

    @Override
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewSingle(IPageCache pageCache, String treeNodeId) {
        return getBGMSelectedTempRPTFromViewBatch(formView);
    }

    @Override
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView formView) {
        return new ExcelReportSubMitCommon().getBGMSelectedTempRPTFromViewBatch(reportSubmitParams);
    }

    @Override
    protected void getBizModelId(ApproveBillSubMitInfo bgmBill) {
    }
}
