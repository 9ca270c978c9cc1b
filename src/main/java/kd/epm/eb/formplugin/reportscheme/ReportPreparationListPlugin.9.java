package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
        IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage,
        ApproveBillEditSupport, TreeNodeCheckListener {

    private MemberDisplayTypeEnum getShowDimType() {
        // The display type is cached per report process. A missing value, or an index no enum
        // constant has, falls back to NAME. A cached value that is not an integer makes parseInt
        // throw.
        String str = getPageCache().get("MemberDisplayType" + getCurrentReportProcessId());
        if (str != null) {
            int i = Integer.parseInt(str);
            for (MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
                if (value.index == i) {
                    return value;
                }
            }
        }
        return MemberDisplayTypeEnum.NAME;
    }


    private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("templateId", this.getTemplateId());
        formShowParameter.setCustomParam("entityId", this.getCurrentOrgId());
        formShowParameter.setCustomParam("processId", this.getProcessId());
        formShowParameter.setCustomParam("reportProcessId", this.getCurrentReportProcessId());
        formShowParameter.setCustomParam("entityName", this.getExportDataEntityName());
        formShowParameter.setCustomParam("versionName", this.getExportDataVersionName());
        formShowParameter.setCustomParam("orgViewId", this.getOrgViewId());
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        formShowParameter.setCaption(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ?
                ResManager.loadKDString("导出数据", "ReportPreparationListPlugin_excel_04", "epm-eb-formplugin") :
                ResManager.loadKDString("导出模板", "ReportPreparationListPlugin_excel_05", "epm-eb-formplugin"));

        formShowParameter.setCustomParam("isShowEmptyRow", this.isShowEmptyRow());
        formShowParameter.setCustomParam("isShowEmptyCol", this.isShowEmptyCol());

        MemberDisplayTypeEnum showDimType = this.getShowDimType();
        formShowParameter.setCustomParam("showDimType", showDimType.index);

        //数据单位
        ITemplateModel templateModel = getTemplateModel();
        // If there is no template model, the export page is never shown and no message is given.
        // Every parameter set above this point is dropped.
        if (templateModel == null) {
            return;
        }
        String currentDataUnitKey = getCurrentDataUnitKey();
        if (StringUtils.isNotBlank(currentDataUnitKey)) {
            // Only the last character of the data unit key is passed. For example, a key ending in
            // "2" sends "2". The key is non-blank here, so the substring is never out of range.
            String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
            formShowParameter.setCustomParam("dataUnit", changeunit);
        } else {
            formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit()); // 数据单位
        }

        formShowParameter.setCustomParam("processType", ProcessTypeEnum.REPORT.getNumber());
        formShowParameter.setCustomParam("billstatus", BgTaskExecuteHelper.getBillStatus(getCurrentReportProcessId(), getApproveBillId()));

        //默认页面维度成员
        Map<String,Long> dimNumIdMap = new HashMap<>(16);
        // This fills the member map keyed by dimension number and also records each member id in
        // dimNumIdMap.
        Map<String, String> defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel,dimNumIdMap);
        formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));

        formShowParameter.setFormId("bgm_exportreportlist");
        // The close callback id "exportReportList" is what the close handler matches to recognise
        // this page.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The filter is attached for every export type in this page, but only when the plugin
        // exists and returns a non-empty list.
        if (this.getReportProcessPlugin() != null
                && CollectionUtils.isNotEmpty(this.getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil
                    .toByteSerialized(this.getReportProcessPlugin().getFilterWithFilterAndCentralized()));
        }

        // For template exports this replaces the caption chosen above, so the later call decides
        // the title.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_06",
                    "epm-eb-formplugin"));
        }
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);

    }

    public void openReportRuleExecList() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", this.getModelId());
        // The template is shown as "number-name". This assumes the report process plugin and its
        // template model are present, since they are dereferenced without checks.
        formShowParameter.setCustomParam("template", this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getNumber() + "-" + this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getName());
        formShowParameter.setCustomParam("bizModelId",this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getBizModel());
        formShowParameter.setCustomParam("entityId", this.getCurrentOrgId());
        formShowParameter.setCustomParam("reportProcessId", this.getCurrentReportProcessId());
        Map<String, Set<String>> allMembers  = this.getReportProcessPlugin().getSpreadManager().getAlldimensionWithMembers();
        formShowParameter.setCustomParam("allMembers", JsonUtils.getJsonString(allMembers));
        Map<String, Long> viewMap = this.getReportProcessPlugin().getTemplateModel().getDimemsionViews();
        formShowParameter.setCustomParam("viewMap", JsonUtils.getJsonString(viewMap));
        formShowParameter.setFormId("eb_reportruleexeccase");
        formShowParameter.setCaption(ResManager.loadKDString("规则执行记录列表", "BgTaskExecutePlugin_excel_13", "epm-eb-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportRuleExec"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }
    /**
     * 获取当前模板上的页面维度成员
     *
     * @param templateModel 模板
     * @return key:维度编码，value:成员编码
     */
    private Map<String, String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel,Map<String, Long> dimIdMap) {
        Map<String, String> result = new HashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();
            Object value = null;
            // The cached map goes from F7 field key to dimension number. The first field bound to
            // this dimension supplies the member. Dimensions with no mapped field, or with an
            // empty field value, are left out of both maps.
            String f7serial = getPageCache().get("f7_mapping_cache");
            if (StringUtils.isNotEmpty(f7serial)) {
                Map<String, String> dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
                for (Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
                    String value1 = entry.getValue();
                    String key = entry.getKey();
                    if (StringUtils.equals(value1, number)) {
                        value = this.getModel().getValue(key);
                        break;
                    }
                }
            }
            if (value == null) {
                continue;
            }
            // A mapped field value is assumed to be a DynamicObject carrying "number" and "id".
            DynamicObject dynamicObject = (DynamicObject) value;
            result.put(number, dynamicObject.getString("number"));
            dimIdMap.put(number,dynamicObject.getLong("id"));
        }
        return result;
    }

    /**
     * 根据树节点执行情况设置导出按钮状态
     */
    private void setExportBtnEnableByNodeId(String nodeId) {
        String currentTab = this.getCurrentTab();
        boolean enable = false;
        boolean visible = false;

        // The export buttons are enabled and shown only on the org tab, with a focused node, a
        // cached org tree, and a root that has at least one child. In every other case they are
        // disabled and hidden together.
        if (StringUtils.equals("orgtab", currentTab) && !StringUtils.isBlank(nodeId)) {
            String orgtree = this.getPageCache().get("orgtree");
            if (StringUtils.isNotBlank(orgtree)) {
                TreeNode rootNode = this.getTreeNode("orgtree");
                if (rootNode != null) {
                    List<TreeNode> children = rootNode.getChildren();
                    if (CollectionUtils.isNotEmpty(children)) {
                        enable = true;
                        visible = true;
                    }
                }
            }
        }
        this.getView().setEnable(enable, new String[] { "btn_export_data", "btn_batch_import_data","btn_batch_export_template" });
        this.getView().setVisible(visible, new String[] { "btn_export_data", "btn_batch_import_data","btn_batch_export_template" });
    }
    private void openExportDataByOrgPage() {
        // Export by org requires a focused node on the org tab. Otherwise a tip is shown and
        // nothing opens.
        if (!checkCurrentLeftNodeIsOrg()) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_exportbyorg");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportByOrgPlugin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("period", this.getPeriodId());
        formShowParameter.setCustomParam("dataType", this.getDataTypeId());
        formShowParameter.setCustomParam("version", this.getVersionId());
        formShowParameter.setCustomParam("orgViewId", this.getOrgViewId());
        formShowParameter.setCustomParam("schemeId", this.getSchemeId());
        formShowParameter.setCustomParam("schemeAssignId", this.getCurrentSchemeAssignId());
        // 添加 数据集属性
        formShowParameter.setCustomParam("dataSetId", this.getSchemeBizRange());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportByOrg"));
        formShowParameter.setCustomParam("schemeAssignId", this.getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("currentEntity", this.getLeftCurrentEntityId());
        // 所有的模板id
        formShowParameter.setCustomParam("templateIdSet",
                SerializationUtils.serializeToBase64(this.getReportPreparationListLocal().getTemplateIdSet()));
        this.getView().showForm(formShowParameter);
    }
    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
        this.openExportDataPage(exportTypeEnum, true);
    }
    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum,boolean isNotFromApprovePage) {
        // The org check runs first for every export type, so its tip can appear even for an export
        // by org. Only the other export types stop here.
        if (!checkCurrentLeftNodeIsOrg() && exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG) {
            return;
        }
        List<Long> selectedReportProcessIdSet = getSelectedReportProcessIdSetForExport(exportTypeEnum);
        boolean isApproveBill = isApproveBill();
        // An empty selection is only allowed through for an export by org or an approval bill.
        // Otherwise the selection method has already shown its own tip.
        if (CollectionUtils.isEmpty(selectedReportProcessIdSet) && exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG
                && !isApproveBill) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        if (isApproveBill) {
            formShowParameter.setFormId("bgm_addexportreport");
            formShowParameter.setCaption(ResManager.loadKDString("导出报表选择","ReportPreparationListPlugin_excel_13", "epm-eb-formplugin"));
            formShowParameter.setCustomParam("pageType", "export");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Opened from the approval page, the chooser receives 0 instead of the current report
            // process id.
            Long currentReportProcessId = 0L;
            if(isNotFromApprovePage){
                currentReportProcessId = getCurrentReportProcessId();
            }
            formShowParameter.setCustomParam("curProcessId", currentReportProcessId);
        } else {
            formShowParameter.setFormId("bgm_reportexport");
            formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("addItems", "true");
        }

        // All process ids are sent alongside the selected ones, so the export page can offer
        // reports beyond the current selection.
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(getAllProcessIds()));
        formShowParameter.setCustomParam("sourceType", "eb_rptscheme");
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("period", this.getPeriodId());
        formShowParameter.setCustomParam("dataType", this.getDataTypeId());
        formShowParameter.setCustomParam("version", this.getVersionId());
        formShowParameter.setCustomParam("orgViewId", this.getOrgViewId());
        // The process type is sent Base64-serialized while the export type is sent as the enum
        // itself. The receiving page must read each one in its matching form.
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.REPORT));
        formShowParameter.setCustomParam("processId", this.getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("reportProcessId", this.getCurrentReportProcessId());
        formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(selectedReportProcessIdSet));
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_07", "epm-eb-formplugin"));
        }
        // 是否需要显示下载页
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
            formShowParameter.setCustomParam("showDownloadPage", "true");
        }

        Long schemeId = this.getSchemeId();
        Long dataSetId = this.getSchemeBizRange();

        formShowParameter.setCustomParam("schemeId", schemeId);
        formShowParameter.setCustomParam("schemeAssignId", this.getCurrentSchemeAssignId());
        // 添加 数据集属性
        formShowParameter.setCustomParam("dataSetId", dataSetId);

        // Here the filter is passed only for data exports, and only when the report process plugin
        // exists and the filter list is non-empty.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA && this.getReportProcessPlugin() != null) {
            List<Map<String, List<MemberCondition>>> filterWithFilterAndCentralized = this.getReportProcessPlugin()
                    .getFilterWithFilterAndCentralized();
            if (CollectionUtils.isNotEmpty(filterWithFilterAndCentralized)) {
                formShowParameter.setCustomParam("filterInfo",
                        ObjectSerialUtil.toByteSerialized(filterWithFilterAndCentralized));
            }
        }

        // The same callback id is used for both the approval chooser and the export tab, so their
        // close results arrive at one handler.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportExportAddActionId"));
        this.getView().showForm(formShowParameter);
    }
    /**
     * A missing cache entry means empty rows are shown. Any cached value other than exactly "true"
     * hides them.
     */
    private boolean isShowEmptyRow() {
        String isEmptyrowsVisible = this.getPageCache().get("isEmptyrowsVisible");
        if (StringUtils.isEmpty(isEmptyrowsVisible)) {
            return true;
        }
        return StringUtils.equals("true", isEmptyrowsVisible);
    }

    /**
     * Same rule as for rows: no cache entry means show, and only "true" keeps empty columns
     * visible.
     */
    private boolean isShowEmptyCol() {
        String isEmptycolsVisible = this.getPageCache().get("isEmptycolsVisible");
        if (StringUtils.isEmpty(isEmptycolsVisible)) {
            return true;
        }
        return StringUtils.equals("true", isEmptycolsVisible);
    }

    /**
     * Without a scheme condition the org view id is 0. Otherwise it is read through the
     * "orgview.id" property path.
     */
    private Object getOrgViewId() {
        Object scheme = this.getModel().getValue("schemecondition");
        if (scheme == null) {
            return 0L;
        }
        return ((DynamicObject) scheme).getLong("orgview.id");
    }

    private List<Long> getSelectedReportProcessIdSetForExport(ReportExportTypeEnum exportTypeEnum) {
        List<Long> result = new ArrayList<>(16);

        EntryGrid control = (EntryGrid) this.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        // On an empty selection an empty list is returned. The tip is suppressed for approval
        // bills and exports by org, because those callers continue without a selection.
        if (null == selectRows || selectRows.length == 0) {
            if (!isApproveBill() && ReportExportTypeEnum.EXPORT_BY_ORG != exportTypeEnum) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请选择要导出的报表。", "ReportPreparationListPlugin_excel_11", "epm-eb-formplugin"));
            }
            return result;
        }

        boolean isExistUnProcess = false;
        // Rows with no saved report process are skipped and do not stop the export. A single
        // warning covers all of them, and the ids of the saved rows are still returned.
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", selectRow);
            long reportProcessId = entryRowEntity.getLong("process.id");
            if (IDUtils.isEmptyLong(reportProcessId)) {
                isExistUnProcess = true;
            } else {
                result.add(reportProcessId);
            }
        }

        if (isExistUnProcess) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("没有保存的报表不能导出数据", "ReportPreparationListPlugin_03", "epm-eb-formplugin"));
        }

        return result;
    }
    private boolean checkCurrentLeftNodeIsOrg() {
        String focusNodeId = this.getFocusNodeId();
        String currentTab = this.getCurrentTab();

        if (StringUtils.isBlank(focusNodeId) || !StringUtils.equals(currentTab, "orgtab")) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择组织。", "ReportPreparationListPlugin_excel_08", "epm-eb-formplugin"));
            return false;
        }

        return true;
    }
    /**
     * The focus node id is expected as two parts joined by "#", and the id is the second part. For
     * example, "a#123" gives 123. A blank id, "0", a tab other than the org tab, or an id with no
     * "#" all give 0.
     */
    protected long getLeftCurrentEntityId() {
        String focusNodeId = this.getFocusNodeId();
        String currentTab = this.getCurrentTab();

        if (StringUtils.isBlank(focusNodeId) || StringUtils.equals(focusNodeId, "0")
                || !StringUtils.equals(currentTab, "orgtab")) {
            return 0L;
        }

        String[] split = focusNodeId.split("#");
        if (split.length < 2) {
            return 0L;
        }

        return IDUtils.toLong(split[1]);
    }

    private void switchLeftSplitContainer(Boolean showLeftSplit) {
        SplitContainer splitcontainerap = this.getControl("splitcontainerap1");
        // hidePanel takes "hide", so the flag is negated: true shows the left panel. A null
        // argument fails on unboxing.
        splitcontainerap.hidePanel(SplitDirection.left, !showLeftSplit);

    }

}
