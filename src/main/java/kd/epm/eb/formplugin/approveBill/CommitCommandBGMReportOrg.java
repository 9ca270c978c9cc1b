/*
 * Multi-organization variant of the report-by-scheme submit command, triggered by the "orgcommit"
 * button. Instead of reading grid rows, getBGMSelectedTempRPTFromViewBatch requires exactly one
 * specific node in the organization tree. orgGetTempInfo then collects that organization's pending
 * report processes in the scheme's template order. getApproveBillParams extends the parent's
 * parameters: it replaces the business model with the scheme assignment's business range, adds the
 * organization number and the selected organization, and sets commit type "2". Data type, version
 * and period come from the form header fields rather than from a selected row. Each failing step
 * shows a message and returns null.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 提交命令类_报表按方案多组织
 */
public class CommitCommandBGMReportOrg extends CommitCommandBGMReport implements ICommitCommandBGMOrg {

    public CommitCommandBGMReportOrg(String key) {
        super(key);
    }

    @Override
    protected String getCommitBTNName() {
        // Because the parent compares the button key against this name, "orgcommit" now selects
        // the batch dimension path.
        return "orgcommit";
    }

    @Override
    protected ApproveBillSubMitInfo getApproveBillParams(String key, Collection<ApproveBillRptTemp> rptTemps) {
        // The parent has already filled period, version, data type and organization, which the
        // lookups below rely on.
        ApproveBillSubMitInfo bgmBill = super.getApproveBillParams(key, rptTemps);
        // 业务模型
        QFilter qf = new QFilter("scheme.id", "=", getSchemeId())
                .and(new QFilter("year.id", "=", bgmBill.getSubmitDims().getYearPeriodId()));
        qf.and(new QFilter("datatype.id", "=", bgmBill.getSubmitDims().getDataTypeId())
                .and(new QFilter("version.id", "=", bgmBill.getSubmitDims().getVersionId())));

        // Looks up the scheme assignment matching scheme, year, data type and version. Its
        // business range id, read under the alias bizrangid, overwrites the value getBizModelId
        // set, and is null when no assignment matches.
        DynamicObject taskList = QueryServiceHelper.queryOne("eb_schemeassign", "bizrange.id bizrangid", qf.toArray());
        bgmBill.getSubmitDims().setBizModelId(taskList == null ? null : taskList.getLong("bizrangid"));


        // The organization id is the one the parent took from the first report template. The
        // number lookup result is used without a null check.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(), "number",
                new QFilter("id", "=", bgmBill.getSubmitDims().getOrgId()).toArray());
        bgmBill.getSubmitDims().setOrgNumber(dynamicObject.getString("number"));
        //选择组织提交
        bgmBill.getSubmitDims().setCommitType("2");
        //获取pageCache选择组织
        String selectOrg = formView.getPageCache().get("select_org");
        // The selected organization is passed on exactly as the page cache holds it, including
        // null when nothing is cached.
        bgmBill.getSubmitDims().setSelectOrg(selectOrg);
        return bgmBill;
    }


    /**
     * 获取选择报表返回的批量参数对象
     *
     * @param formView
     * @return java.util.Collection<kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp>
     */
    @Override
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView formView) {
        Collection<ApproveBillRptTemp> approveBillRptTemps;

        // 预算表 或者 报表列表
        if (formPlugin instanceof ReportPreparationListPlugin) {

            //过滤组织
            Map<String, Object> orgMap = getSelectNodes();
            // getSelectNodes has already shown its message when it returns null.
            if (orgMap == null) {
                return null;
            }
            // 未选择任何组织
            if ("-1".equals(orgMap.get("id"))) {
                formView.showMessage(ResManager.loadKDString("请选择具体组织。",
                        "CommitCommand_11",
                        "epm-eb-formplugin"));
                return null;
            }
            // 例如满足选择组织条件的0  ，或者是缺少附件/审批专用报表的提示
            List<String> errorInfo = new ArrayList<>(16);
            approveBillRptTemps =  orgGetTempInfo(formView, errorInfo);
            // 如果最终的errorInfo有值，则提交失败
            if (CollectionUtils.isNotEmpty(errorInfo)) {
                String title = ResManager.loadResFormat("组织“%1”提交失败。",
                        "CommitCommand_12", "epm-eb-formplugin", orgMap.get("text"));

                // 失败原因结果
                OperationResult result = new OperationResult();
                // Each collected message becomes one error entry shown under the title naming the
                // organization.
                for (String msg : errorInfo) {
                        addErrInoResult(result, msg);
                }
                this.showOperationResult(title, result,pageCache,formView);
                return null;
            }

            return approveBillRptTemps;

        } else if (formPlugin instanceof BgTaskExecutePlugin) {
        }


        return null;
    }



    /**
     * 获取选择的组织
     *
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    protected Map<String, Object> getSelectNodes() {
        // 树控件
        TreeView orgtree = (TreeView) formView.getControl("ORGTREE");
        List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();
        // Exactly one selected node is required. For example, zero or two selected nodes both
        // produce the "select one organization" message and a null result.
        if (selectedNodes != null && selectedNodes.size() == 1) {
            Map<String, Object> orgMap = selectedNodes.get(0);
            return orgMap;
        } else {
            formView.showMessage(ResManager.loadKDString("请选择一个组织。",
                    "CommitCommand_10",
                    "epm-eb-formplugin"));
            return null;
        }
    }

    protected long getSchemeId() {
        MyEntryGridControl entryGridControl = (MyEntryGridControl) formView.getControl("billlist_entity");
        // The scheme comes from the grid control's scheme object rather than from a form field.
        return entryGridControl.getSchemeObj().getLong("id");
    }


    /**
     * 获取当前组织下待提交报表的参数对象
     *
     * @param formView
     * @param errorInfo
     * @return java.util.Collection<kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp>
     */
    private Collection<ApproveBillRptTemp> orgGetTempInfo(IFormView formView, List<String> errorInfo) {
        Collection<ApproveBillRptTemp> returns = new ArrayList<>(16);
        // 报表模板
        if (formPlugin instanceof ReportPreparationListPlugin) {
            // The report processes come from the plugin for the current entity, not from grid
            // selection.
            List<ReportProcess> reportProcessList = ((ReportPreparationListPlugin) formPlugin).getCurrentEntityAllReportProcessList();

            if ( CollectionUtils.isEmpty(reportProcessList)) {
                formView.showMessage(ResManager.loadKDString("失败" + "  " + "当前组织及下级组织没有预算表，请检查用户的预算模板权限。",
                        "CommitCommandCommon_2",
                        "epm-eb-formplugin"));
                return null;
            }

            // 过滤掉 【进行中】【已完成】的报表
            reportProcessList = reportProcessList.stream().filter(
                    x -> !BgTaskStateEnum.UNDERWAY.getNumber().equals(x.getStatus())
                            && !BgTaskStateEnum.COMPLETED.getNumber().equals(x.getStatus()))
                    .collect(Collectors.toList());
            if ( CollectionUtils.isEmpty(reportProcessList)) {
                formView.showMessage(ResManager.loadKDString("该组织下的报表均已提交或已审核，无需重复提交。",
                        "CommitCommandCommon_3",
                        "epm-eb-formplugin"));
                return null;
            }

            // A single query over all distinct template ids replaces one lookup per process;
            // templateMap then serves the loop below.
            Set<Long> templateIds = reportProcessList.stream().map(ReportProcess::getTemplateId).collect(Collectors.toSet());
            DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "id, number,name, templatetype",
                    new QFilter[]{new QFilter("id", "in", templateIds)});
            Map<Long, DynamicObject> templateMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : query) {
                templateMap.put(dynamicObject.getLong("id"), dynamicObject);
            }


            // 方案id
            long schemeId = getSchemeId();
            Set<Long> templateIdSet = ((ReportPreparationListPlugin) formPlugin).getReportPreparationListLocal().getTemplateIdSet();
            List<Long> templateSortIds = ReportSchemeTemplateSortService.getInstance().getTemplateIdsBySort(schemeId, templateIdSet);
            // The process list is reordered in place to follow the scheme's template sort order,
            // so the results keep that order.
            new ReportPreparationListHelper().sortReportProcessByTemplate(templateSortIds, reportProcessList);
            for (ReportProcess reportProcess : reportProcessList) {
                Long id = reportProcess.getId();
                Long templateId = reportProcess.getTemplateId();

                DynamicObject templateObj = templateMap.get(templateId);
                // A process whose template was not returned by the query is skipped rather than
                // failing the batch.
                if(templateObj == null) {
                    continue;
                }

                ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                // 模板名称
                approveBillRptTemp.setTempName(templateObj.getString("name"));
                approveBillRptTemp.setTempNumber(templateObj.getString("number"));
                approveBillRptTemp.setTempId(templateId);
                // 报表id
                approveBillRptTemp.setRptId(id);
                String templateType = templateObj.getString("templatetype");
                approveBillRptTemp.setRptType(templateType);

                approveBillRptTemp.setTaskListId(schemeId);
                approveBillRptTemp.setOrgId(reportProcess.getEntityId());
                // An empty status is treated as UNSTARTED. For example, a process with status ""
                // is submitted as not started.
                approveBillRptTemp.setStatus(StringUtils.isEmpty(reportProcess.getStatus()) ?
                        BgTaskStateEnum.UNSTARTED.getNumber() : reportProcess.getStatus());
                // 审批单ID
                approveBillRptTemp.setApproveBillId(reportProcess.getApproveBillId() == null ? 0L : reportProcess.getApproveBillId());
                returns.add(approveBillRptTemp);
            }
        }

        return returns;
    }

    /**
     * 多组织获取周期-版本-数据类型信息
     *
     * @param bgmBill
     * @return void
     */
    @Override
    protected void getPeiodVersionDataTypeInfoBatch(ApproveBillSubMitInfo bgmBill) {

        DynamicObject dynamicObject = null;

        // 若是多组织,则从预算表界面获取公共维度
        if ((dynamicObject = (DynamicObject) formView.getModel().getValue("datatype")) != null) {
            bgmBill.getSubmitDims().setDataTypeId(dynamicObject.getLong("id"));
            bgmBill.getSubmitDims().setDataTypeNumber(dynamicObject.getString("number"));
        }

        if ((dynamicObject = (DynamicObject) formView.getModel().getValue("version")) != null) {
            bgmBill.getSubmitDims().setVersionId(dynamicObject.getLong("id"));
            bgmBill.getSubmitDims().setVersionNumber(dynamicObject.getString("number"));
        }

        if ((dynamicObject = (DynamicObject) formView.getModel().getValue("year")) != null) {
            bgmBill.getSubmitDims().setYearPeriodId(dynamicObject.getLong("id"));
            bgmBill.getSubmitDims().setYearPeriodNumber(dynamicObject.getString("number"));
        }

        // 任务
        DynamicObject schemecondition = (DynamicObject) formView.getModel().getValue("schemecondition");
        // The organization view comes from the scheme condition and is 0 when no scheme is chosen.
        bgmBill.getSubmitDims().setViewId(schemecondition == null ? 0L : schemecondition.getLong("orgview.id"));
    }
}
