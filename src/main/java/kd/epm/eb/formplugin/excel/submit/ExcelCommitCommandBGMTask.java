/*
 * Task-level commit command for Excel submissions, returned by
 * ExcelBgTaskExecutePlugin.getCommitPlugin. Its selection lookups all resolve to
 * ExcelReportSubMitCommon over the submit parameters. The approve-bill info is serialized into the
 * page cache under rptinfo, and cancellation uses ExcelCommitCancel. Unlike the report commands,
 * it keeps the base period and business model id handling.
 */
package kd.epm.eb.formplugin.excel.submit;

import java.util.Collection;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.approveBill.CommitCancel;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * 任务 提交
 *
 */
public class ExcelCommitCommandBGMTask extends CommitCommandBGMTask {
    protected ExcelReportSubMitParams reportSubmitParams = null;

    public ExcelCommitCommandBGMTask(String btnName) {
        super(btnName);
    }

    public ExcelCommitCommandBGMTask(ExcelReportSubMitParams reportSubmitParams) {
        // A null reportSubmitParams throws NullPointerException, because the button name is read
        // from it first.
        super(reportSubmitParams.getBtnName());
        this.reportSubmitParams = reportSubmitParams;
    }

    @Override
    protected CommitCancel getCommitCancelPlugin(IBgTaskExecutePlugin formPlugin) {
        return new ExcelCommitCancel(formPlugin);
    }

    @Override
    protected ApproveBillSubMitInfo getApproveBillParams(String btnName, Collection<ApproveBillRptTemp> rptTemps) {
        ApproveBillSubMitInfo returns = super.getApproveBillParams(btnName, rptTemps);
        // Stores the serialized submit info under rptinfo in the inherited page cache.
        pageCache.put("rptinfo", ObjectSerialUtil.toByteSerialized(returns));
        return returns;
    }

    @Override
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewSingle(IPageCache pageCache) {
        // The page cache and tree node id are ignored; both overloads return the batch selection.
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
}
