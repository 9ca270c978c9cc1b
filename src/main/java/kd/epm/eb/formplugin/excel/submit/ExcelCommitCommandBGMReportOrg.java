/*
 * Org-level report commit command for Excel submissions. The selected nodes and the scheme id come
 * from the Excel report lists in the submit parameters, not from the view. As in the other Excel
 * commands, the built approve-bill info is serialized into the page cache under rptinfo, and
 * cancellation uses ExcelCommitCancel. Batch period info is fetched through the single-report
 * variant, and the business model id is not looked up.
 */
package kd.epm.eb.formplugin.excel.submit;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.approveBill.CommitCancel;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReportOrg;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * 组织 提交
 */
public class ExcelCommitCommandBGMReportOrg extends CommitCommandBGMReportOrg {

    protected ExcelReportSubMitParams reportSubmitParams = null;

    public ExcelCommitCommandBGMReportOrg(String btnName) {
        super(btnName);
    }

    public ExcelCommitCommandBGMReportOrg(ExcelReportSubMitParams reportSubmitParams) {
        // A null reportSubmitParams throws NullPointerException here, before the field is
        // assigned.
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
        // Keeps the serialized submit info in the inherited page cache under rptinfo.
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
    protected Map<String, Object> getSelectNodes() {

        // Null parameters pass a null list to the helper; REPORTORG marks the lookup as
        // report-org.
        return new ExcelReportSubMitCommon().getSelectNodes(reportSubmitParams == null ? null : reportSubmitParams.getExcelReportLists(), ExcelReportSubmitEnum.REPORTORG);
    }

    @Override
    protected long getSchemeId() {
        List<ExcelReportList> excelReportLists = reportSubmitParams == null ? null : reportSubmitParams.getExcelReportLists();
        // The scheme id is the parent id of the first report list. For example, lists with parent
        // ids 7 and 9 give 7, while null parameters or an empty list give 0.
        return excelReportLists == null || excelReportLists.size() == 0 ? 0L : excelReportLists.get(0).getBaseInfo().getParentId();
    }

    /**
     * 无需获取业务模型ID
     */
    @Override
    protected void getBizModelId(ApproveBillSubMitInfo bgmBill) {
    }
}
