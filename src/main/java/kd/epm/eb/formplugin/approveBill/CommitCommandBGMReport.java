/*
 * Builds the approval-submission parameters for reports listed by scheme, one organization at a
 * time. getApproveBillParams creates an ApproveBillSubMitInfo from the report templates and fills
 * its submit dimensions: template ids, model, the first template's organization, and data type,
 * version and period. The button key chooses where those dimensions come from: the selected grid
 * row for batch buttons, or page-cache values for any other key. The business model then comes
 * from the scheme condition. batchGetTempInfo turns one grid row into an ApproveBillRptTemp, and
 * setOtherParamFromViewSingle fills one from page-cache keys.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 提交命令类_报表按方案
 */
public class CommitCommandBGMReport extends CommitCommandBGMTask {


    public CommitCommandBGMReport(String key) {
        super(key);
    }

    @Override
    protected int getProcessType() {
        // getApproveBillParams stores this index as the report process type.
        return ProcessTypeEnum.REPORT.getIndex();
    }

    @Override
    protected String getFormEntity() {
        // Key of the report list grid, used both to read the selected rows and to load row
        // entities in batchGetTempInfo.
        return "billlist_entity";
    }

    @Override
    protected ITemplateModel getTemplateModel() {
        // The cast needs the inherited formPlugin to implement IReportBySchemePlugin; any other
        // plugin raises ClassCastException.
        return ((IReportBySchemePlugin) formPlugin).getReportProcessPlugin().getTemplateModel();
    }


    @Override
    protected boolean isClosed(Collection<ApproveBillRptTemp> rptTemps) {
        // Reports are never treated as closed here, so the closed-state check in the parent flow
        // does not block submission.
        return false;
    }

    @Override
    protected String getCommitBTNName() {
        // getPeiodVersionDataTypeInfo compares the button key against this name to decide whether
        // dimensions come from the grid. The multi-organization subclass overrides it.
        return "btn_batchcommit";
    }

    @Override
    protected ApproveBillSubMitInfo getApproveBillParams(String key, Collection<ApproveBillRptTemp> rptTemps) {

        ApproveBillSubMitInfo bgmBill = new ApproveBillSubMitInfo();
        bgmBill.setBtnKey(key);
        bgmBill.setRptProcessType(this.getProcessType());// 预算表/非预算表提交
        bgmBill.setRptTemps(rptTemps);

        ApproveBillSubMitDim submitDims = new ApproveBillSubMitDim();
        // The dimensions object must be attached before getPeiodVersionDataTypeInfo runs, because
        // every dimension setter there writes through bgmBill.getSubmitDims().
        bgmBill.setSubmitDims(submitDims);

        // 模板id
        submitDims.setTempIds(ApproveBillCommon.getTempIds(rptTemps));

        submitDims.setModelId(formPlugin.getModelId());
        // 任务中组织
        submitDims.setOrgId(rptTemps.iterator().next().getOrgId());
        getPeiodVersionDataTypeInfo(bgmBill);
        // 单组织
        submitDims.setCommitType("1");
        // The batch path always sets a view id, using 0 when there is no scheme. So this cache
        // fallback only applies after the single path, or after a batch call that returned early
        // with no rows selected.
        if (submitDims.getViewId() == null) {
            // 视图
            Long viewId = IDUtils.toLong(pageCache.get("CURRENT_ORG_VIEW"));
            submitDims.setViewId(viewId);
        }
        return bgmBill;
    }


    /**
     * 根据bgmBill按钮key获取周期-版本-数据类型信息
     *
     * @param bgmBill
     * @return void
     */
    @Override
    protected void getPeiodVersionDataTypeInfo(ApproveBillSubMitInfo bgmBill) {
        // Matching ignores case. For example, "btn_batchcommit" or "examinecheck_inlist" takes the
        // batch branch, and a key such as "btn_commit" takes the single branch.
        if (!bgmBill.getBtnKey().equalsIgnoreCase(getCommitBTNName()) &&
                !bgmBill.getBtnKey().equalsIgnoreCase("examinecheck_inlist")) {
            //提交
            getPeiodVersionDataTypeInfoSingle(bgmBill);
        } else {
            // 提交按钮走的的下面的逻辑
            getPeiodVersionDataTypeInfoBatch(bgmBill);
        }
        /**
         * 业务模型
         */
        getBizModelId(bgmBill);
    }


    /**
     * Every value here is a page-cache entry stored under a fixed key. No grid or database read
     * happens.
     */
    protected void getPeiodVersionDataTypeInfoSingle(ApproveBillSubMitInfo bgmBill) {
        // 若是非多组织任务，直接从报表let界面获取到的
        Long dataTypeId = IDUtils.toLong(pageCache.get("CURRENT_DATATYPE"));
        Long periodId = IDUtils.toLong(pageCache.get("CURRENT_PERIOD"));
        Long versionId = IDUtils.toLong(pageCache.get("CURRENT_VERSION"));
        bgmBill.getSubmitDims().setDataTypeId(dataTypeId);
        bgmBill.getSubmitDims().setVersionId(versionId);
        bgmBill.getSubmitDims().setYearPeriodId(periodId);

        String dataTypeNumber = pageCache.get("CURRENT_DATATYPE_NUMBER");
        String periodNumber = pageCache.get("CURRENT_PERIOD_NUMBER");
        String versionNumber = pageCache.get("CURRENT_VERSION_NUMBER");
        bgmBill.getSubmitDims().setDataTypeNumber(dataTypeNumber);
        bgmBill.getSubmitDims().setVersionNumber(versionNumber);
        bgmBill.getSubmitDims().setYearPeriodNumber(periodNumber);
    }

    /**
     * The selected rows of the report list grid are the source for this class's batch path.
     */
    protected void getPeiodVersionDataTypeInfoBatch(ApproveBillSubMitInfo bgmBill) {
        String entryName = getFormEntity();
        EntryGrid reportLs = (EntryGrid) formView.getControl(entryName);
        int[] selectRows = reportLs.getSelectRows();

        // With nothing selected, a message is shown and the dimensions stay unset, but
        // getApproveBillParams still goes on to build the bill.
        if (selectRows == null || selectRows.length == 0) {
            formView.showMessage(ResManager.loadKDString("请选择报表。",
                    "CommitCommandCommon_1",
                    "epm-eb-formplugin"));
            return;
        }
        // Dimensions are read from the first selected row only, so every selected row is assumed to share the same
        // data type, version and period; a null value in that row throws a NullPointerException here.
        bgmBill.getSubmitDims().setDataTypeId(((DynamicObject) formView.getModel().getValue("datatype", selectRows[0])).getLong("id"));
        bgmBill.getSubmitDims().setDataTypeNumber(((DynamicObject) formView.getModel().getValue("datatype", selectRows[0])).getString("number"));
        bgmBill.getSubmitDims().setVersionId(((DynamicObject) formView.getModel().getValue("version", selectRows[0])).getLong("id"));
        bgmBill.getSubmitDims().setVersionNumber(((DynamicObject) formView.getModel().getValue("version", selectRows[0])).getString("number"));
        bgmBill.getSubmitDims().setYearPeriodId(((DynamicObject) formView.getModel().getValue("year", selectRows[0])).getLong("id"));
        bgmBill.getSubmitDims().setYearPeriodNumber(((DynamicObject) formView.getModel().getValue("year", selectRows[0])).getString("number"));
        // 任务
        DynamicObject schemecondition = (DynamicObject) formView.getModel().getValue("schemecondition");
        // The view id stays 0 when no scheme condition is chosen.
        long id = 0L;
        if (schemecondition != null) {
            id = schemecondition.getLong("orgview.id");
        }
        bgmBill.getSubmitDims().setViewId(id);
    }


    /**
     * 从当前视图获取公共参数
     * 任务维度
     *
     * @param rptTemp
     * @return void
     */
    @Override
    protected void setOtherParamFromViewSingle(ApproveBillRptTemp rptTemp) {
        // The report and organization ids are parsed from page-cache strings.
        rptTemp.setRptId(IDUtils.toLong(pageCache.get("current_report_id")));
        rptTemp.setOrgId(IDUtils.toLong(pageCache.get("current_org")));
        String childBillIdStr = pageCache.get("childBillId");
        // The approval bill id is overwritten only when the cache holds a non-empty child bill id;
        // otherwise rptTemp keeps its existing value.
        if (!StringUtil.isEmptyString(childBillIdStr)) {
            rptTemp.setApproveBillId(IDUtils.toLong(childBillIdStr));
        }
    }

    /**
     * 创建ApproveBillRptTemp
     *
     * @param row      报表列表的行下表
     * @param formView 报表列表对象
     * @return kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp
     */
    @Override
    protected ApproveBillRptTemp batchGetTempInfo(Integer row, IFormView formView) {
        ApproveBillRptTemp returns = new ApproveBillRptTemp();
        // Row is an index into the billlist_entity grid, the same index used to read reportname.
        DynamicObject entryRowEntity = formView.getModel().getEntryRowEntity(getFormEntity(), row);
        String reportName = (String) formView.getModel().getValue("reportname", row);
        DynamicObject process = entryRowEntity.getDynamicObject("process");
        // A row must have a process object with a template; otherwise the whole batch stops with a
        // business exception.
        if (process == null || process.getDynamicObject("template") == null) {
            throw new KDBizException(ResManager.loadKDString("报表实例不存在。",
                    "ExportCommand_22",
                    "epm-eb-formplugin"));
        }
        returns.setRptId(process.getLong("id"));
        returns.setTempId(process.getDynamicObject("template").getLong("id"));
        returns.setTempName(reportName);
        QFilter qFilter = new QFilter("id", "=", process.getDynamicObject("template").getLong("id"));
        // Each row costs one query to fetch its template type. The result is used without a null
        // check.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templateentity", "templatetype", qFilter.toArray());
        returns.setRptType(dynamicObject.getString("templatetype"));
        // The task list id is the id of the scheme condition, not of the process.
        returns.setTaskListId(((DynamicObject) formView.getModel().getValue("schemecondition")).getLong("id"));
        
        returns.setOrgId(process.getDynamicObject("entity").getLong("id"));
        returns.setStatus(process.getString("status"));
        // The approval bill id is 0 when the process has no approval bill yet.
        returns.setApproveBillId(process.getDynamicObject("approvebill") == null ? 0L : process.getDynamicObject("approvebill").getLong("id"));

        returns.setApproveDesc(entryRowEntity.getString("approvedesc"));
        return returns;
    }

    /**
     * 业务模型
     *
     * @param bgmBill
     */
    protected void getBizModelId(ApproveBillSubMitInfo bgmBill) {
        // The instanceof check also covers a null value; in that case the business model id is
        // left unset.
        Object schemeObj = formView.getModel().getValue("schemecondition");
        if (schemeObj instanceof DynamicObject) {
            DynamicObject scheme = (DynamicObject) schemeObj;
            // 业务模型
            bgmBill.getSubmitDims().setBizModelId(scheme.getLong("bizrange_id"));
        }
    }
}
