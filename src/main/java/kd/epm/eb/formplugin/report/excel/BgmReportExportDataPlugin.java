/*
 * Runs the dialog that exports budget reports, or their templates, to spreadsheet files. It fills
 * a grid of report-process rows from the caller's custom parameters. For each report it keeps the
 * chosen page-dimension members, and the file and sheet name rules, as Base64-serialized maps in
 * the page cache. Clicking a report row rebuilds the page-dimension grid from that cache, and the
 * member F7 dialog writes its choice back to the grid and the cache. On export, each row becomes
 * one ReportExportDataRequest that goes to ReportExportDataController. The "filename" and
 * "sheetname" cache entries are seeded in afterCreateNewData, and every later name lookup depends
 * on them.
 */
package kd.epm.eb.formplugin.report.excel;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.JoinerTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractBaseListPlugin;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.excel.controller.ExportReportListUserRememberController;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements RowClickEventListener so that registerListener can attach this instance to the report
 * grid, and each row click reaches entryRowClick, which rebuilds the page-dimension grid.
 */
public class BgmReportExportDataPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * The two controllers are static singletons shared by every open instance of this form; they
     * hold no per-form state here.
     */
    private final static ReportExportDataController reportExportDataController = ReportExportDataController.getInstance();
    private final static ExportReportListUserRememberController userRememberController = ExportReportListUserRememberController.getInstance();

    /**
     * Key of the entry grid that lists one report process per row; deleting its rows also clears
     * the page-dimension grid.
     */
    private static final String REPORTPROCESS_ENTITY = "reportprocess_entity";
    /**
     * Key of the page-dimension grid, which shows one dimension and member per row for the report
     * row currently selected; also used as the close-callback id of the member F7.
     */
    private static final String PAGEDIM_ENTITY = "pagedim_entity";
    public static final String DIM_SELECTMEMBER_IDS = "allDimSelectMemberIds";

    /**
     * Used only where a remembered name format fails to deserialize; those errors are logged and
     * the defaults stay in place.
     */
    private final static Log logger = LogFactory.getLog(BgmReportExportDataPlugin.class);

    /**
     * Watch logger registered under AbstractBaseListPlugin's class; the export and confirm paths
     * write their failures here.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBaseListPlugin.class);

    /**
     * Order matters. initPageData fills the header fields that later steps read. The default name
     * formats are cached before setUserRememberValue runs, so any remembered formats overwrite the
     * defaults rather than the other way round.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initPageData();
        //文件名称格式和sheet页命名规则格式默认值
        setDefaultNameFormatInfo();
        setUserRememberValue();
        //模板在线展示关闭此功能，只有导出数据打开
        setVisible();

        // Custom params are read again here because showDownloadPage also changed how initPageData
        // behaved: when it was present, no report rows were created.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object showDownloadPage = customParams.get("showDownloadPage");
        // A "true" flag turns the dialog into a download view. The export button and the two
        // option panels are disabled, and a synthetic btn_download click opens the exported-file
        // list at once.
        if (showDownloadPage != null && "true".equals(showDownloadPage.toString())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"btn_export", "flexpanelap5", "flexpanelap4"});
            itemClick(new ItemClickEvent(this, "btn_download", null));
        }
        Object addItems = customParams.get("addItems");
        // The add and delete buttons appear only when the caller passes an addItems parameter,
        // whatever its value.
        if (addItems == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_add", "btn_del"});
        }
    }

    /**
     * Shows the data-only options for EXPORT_DATA and the template-only checkbox for
     * EXPORT_TEMPLATE. When the export type is null, both groups stay hidden.
     */
    private void setVisible() {
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();
        this.getView().setVisible(ReportExportTypeEnum.EXPORT_DATA == exportTypeEnum, new String[]{"isdividecell", "isincludepagedim", "membershowtype", "byorgexport"});
        this.getView().setVisible(ReportExportTypeEnum.EXPORT_TEMPLATE == exportTypeEnum,  new String[]{"isexportdata"});

        //当报表类型有方案id的情况，才有启用实体下钻
        this.getView().setVisible(getSchemeId() != null, new String[]{"byorgexport"});
    }


    /**
     * In data-export mode, rebuilds the member display combo from MemberDisplayTypeEnum and
     * selects its first entry as the default value.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置长短名称展示是否可见 （翻出模型设置）
        Long modelId = getModelId();

        if (ReportExportTypeEnum.EXPORT_DATA == getExportTypeEnum()) {
            ReportHelper.setLongNameNumDisVisible(modelId, getView());

            //设置导出数据的展示格式
            ComboEdit membershowtype = (ComboEdit) getControl("membershowtype");
            List<ComboItem> comboItems = new ArrayList<>(16);
            //开启长短名称配置的模型，那么对应的显示展示格式全是可选的
            List<String> longNameNumDisplayParams = MemberParamsUtils.getLongNameNumDisplayParamsByCache(modelId);
            // A non-empty list of long-name display parameters from the model cache unlocks every
            // enum value in the combo.
            boolean longNameNumVisible = !CollectionUtils.isEmpty(longNameNumDisplayParams);
            for (MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
                // Keeps a value if long names are enabled, or if its index is not 6, 7 or 8. With
                // no long-name params, for example, indexes 6, 7 and 8 are skipped and every other
                // index is offered.
                if (!(longNameNumVisible
                        || value.getIndex() != 6
                        && value.getIndex() != 7
                        && value.getIndex() != 8))
                    continue;
                ComboItem comboItem = new ComboItem(new LocaleString(value.getDisplayName().loadKDString()), value.getIndex() + "");
                comboItems.add(comboItem);
            }
            membershowtype.setComboItems(comboItems);
            // Combo values are the enum indexes as strings, so the first option's value is parsed
            // back to an int for the field.
            getModel().setValue("membershowtype", Integer.parseInt(comboItems.get(0).getValue()));
            this.getView().updateView("membershowtype");
        }
    }


    /**
     * Resets both grids, then copies the model, period, data type and version passed by the caller
     * into the header. Unless the form opens as a download page, it also creates one report row
     * per id.
     */
    private void initPageData() {
        this.getModel().deleteEntryData(REPORTPROCESS_ENTITY);
        getModel().deleteEntryData(PAGEDIM_ENTITY);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object model = customParams.get("model");
        Object period = customParams.get("period");
        Object dataType = customParams.get("dataType");
        Object version = customParams.get("version");
        Object showDownloadPage = customParams.get("showDownloadPage");
        // A download-page open skips the report rows entirely. Otherwise a missing or empty
        // reportProcessIdSet stops the dialog with a business exception.
        if (showDownloadPage == null) {
            Object reportProcessIdSetStr = customParams.get("reportProcessIdSet");
            if (reportProcessIdSetStr == null) {
                throw new KDBizException(ResManager.loadKDString("请选择要导出的报表。", "BgmReportExportDataPlugin_1", "epm-eb-formplugin"));
            }
            // The id list arrives as a JSON string in the custom params and is parsed back into a
            // list.
            List<Long> reportProcessIdSet = SerializationUtils.fromJsonString(reportProcessIdSetStr.toString(), ArrayList.class);
            if (CollectionUtils.isEmpty(reportProcessIdSet)) {
                throw new KDBizException(ResManager.loadKDString("请选择要导出的报表。", "BgmReportExportDataPlugin_1", "epm-eb-formplugin"));
            }
            getModel().beginInit();
            // Rows are created for every requested id, but only ids found in eb_reportprocess are
            // filled, in request order; any extra rows stay blank at the end.
            getModel().batchCreateNewEntryRow(REPORTPROCESS_ENTITY, reportProcessIdSet.size());
            DynamicObjectCollection reportProcess = getReportProcess(reportProcessIdSet);
            int i = 0;
            for (DynamicObject obj : reportProcess) {
                this.getModel().setValue("reportprocess", obj.getLong("id"), i);
                this.getModel().setValue("reportname", obj.getString("template.name"), i);
                this.getModel().setValue("reportnumber", obj.getString("template.number"), i);
                this.getModel().setValue("entityname", obj.getString("entity.name"), i);
                i++;
            }
        }
        this.getModel().setValue("model", model);
        this.getModel().setValue("datatype", dataType);
        this.getModel().setValue("version", version);
        this.getModel().setValue("period", period);
        // Values written since beginInit count as initial data. The report grid is refreshed
        // explicitly afterwards, because the rows were built in bulk.
        this.getModel().endInit();
        this.getView().updateView(REPORTPROCESS_ENTITY);
        // The name, number and organisation columns only mirror the linked report process, so
        // users cannot edit them.
        this.getView().setEnable(false, -1, new String[]{"reportname", "reportnumber", "entityname"});

        EntryGrid entryGrid = this.getControl(REPORTPROCESS_ENTITY);
        entryGrid.selectRows(1);
    }


    /**
     * Fetches the given report processes with one query, then reorders the rows to follow the
     * input list. For example, ids [30, 10] give the rows for 30 then 10, whatever order the query
     * returned. Ids without a record are dropped, and a repeated id yields the same row twice. The
     * matching is a nested loop over both lists.
     */
    private DynamicObjectCollection getReportProcess(List<Long> reportProcessIdSet) {
        QFilter filter = new QFilter("id", "in", reportProcessIdSet);
        DynamicObjectCollection eb_templateentity = QueryServiceHelper.query("eb_reportprocess", "id,template.name,template.number,entity.name", new QFilter[]{filter});

        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for (Long idSet : reportProcessIdSet) {
            for (DynamicObject object : eb_templateentity) {
                Long id = IDUtils.toLong(object.get("id"));
                if (id.equals(idSet)) {
                    dynamicObjects.add(object);
                    break;
                }

            }
        }
        return dynamicObjects;
    }

    /**
     * 默认值
     */
    private void setDefaultNameFormatInfo() {
        // Each name format is a map with three keys: selectedFiled (the ordered fields), joiner (a
        // JoinerTypeEnum index) and fixvalue (literal text). getName and dealNameClosedCallBack
        // read the same keys.
        Map<String, Object> fileNameFormatInfo = new HashMap<>(4);
        List<BgmReportExportFileRulePlugin.FiledMember> fileFiledMembers = new ArrayList<>(10);
        fileFiledMembers.add(new BgmReportExportFileRulePlugin.FiledMember("fixvalue", ResManager.loadKDString("固定值", "BgmReportExportDataPlugin_2", "epm-eb-formplugin"), true));
        fileNameFormatInfo.put("selectedFiled", fileFiledMembers);
        fileNameFormatInfo.put("joiner", JoinerTypeEnum.NO.getIndex());
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();
        // The default file name is a single fixed-text field with no joiner. Its text depends on
        // whether templates or report data are exported; a null export type falls into the
        // report-data branch.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            fileNameFormatInfo.put("fixvalue", ResManager.loadKDString("模板导出", "BgmReportExportDataPlugin_3", "epm-eb-formplugin"));
        } else {
            fileNameFormatInfo.put("fixvalue", ResManager.loadKDString("报表导出", "BgmReportExportDataPlugin_11", "epm-eb-formplugin"));
        }
        Label filename = (Label) this.getControl("filename");
        filename.setText((String) fileNameFormatInfo.get("fixvalue"));

        Map<String, Object> sheetNameFormatInfo = new HashMap<>(4);
        // The default sheet name is the report name followed by the organisation name, joined with
        // an underscore. The label shows the localized field captions, such as "报表名称_组织名称", not
        // real values.
        List<BgmReportExportFileRulePlugin.FiledMember> filedMembers = new ArrayList<>(10);
        String reportName = ResManager.loadKDString("报表名称", "BgmReportExportDataPlugin_4", "epm-eb-formplugin");
        String entityName = ResManager.loadKDString("组织名称", "BgmReportExportDataPlugin_5", "epm-eb-formplugin");
        filedMembers.add(new BgmReportExportFileRulePlugin.FiledMember("report.name", reportName, true));
        filedMembers.add(new BgmReportExportFileRulePlugin.FiledMember("entity.name", entityName, true));
        sheetNameFormatInfo.put("selectedFiled", filedMembers);
        sheetNameFormatInfo.put("joiner", JoinerTypeEnum.UNDER_LINE.getIndex());
        sheetNameFormatInfo.put("fixvalue", "");

        Label sheetname = (Label) this.getControl("sheetname");
        sheetname.setText(reportName + "_" + entityName);
        // Both formats must be cached here: getFileNameFormat throws when a key is missing, and it
        // is called by the name-rule dialog, by handleUserRemember and by getName.
        cacheFileNameFormat("filename", fileNameFormatInfo);
        cacheFileNameFormat("sheetname", sheetNameFormatInfo);
    }


    /**
     * 记住导出时的格式
     */
    private void setUserRememberValue() {
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            return;
        }
        UserRememberEntity userRemember = userRememberController.getIsDivideCell("bgm_reportexport");
        if (userRemember != null) {
            this.getModel().setValue("isdividecell", userRemember.getValue());
        }
        UserRememberEntity isIncludePageDim = userRememberController.getIsIncludePageDim("bgm_reportexport");
        if (isIncludePageDim != null) {
            this.getModel().setValue("isincludepagedim", isIncludePageDim.getValue());
        }
        UserRememberEntity fileNameRemember = userRememberController.getFileNameRemember("bgm_reportexport");
        UserRememberEntity sheetNameRemember = userRememberController.getSheetNameRemember("bgm_reportexport");
        if (fileNameRemember != null) {
            String value = fileNameRemember.getValue();
            if (StringUtils.isNotBlank(value)) {
                try {
                    Map<String, Object> fileNameInfo = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(value);
                    // The saved map lacks namesource. It is added so dealNameClosedCallBack knows
                    // which label and cache key to update, and the map is re-serialized because
                    // that method expects a Base64 string.
                    fileNameInfo.put("namesource", "filename");
                    dealNameClosedCallBack(SerializationUtils.serializeToBase64(fileNameInfo));
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }
        }
        if (sheetNameRemember != null) {
            String value = sheetNameRemember.getValue();
            if (StringUtils.isNotBlank(value)) {
                try {
                    Map<String, Object> sheetNameInfo = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(value);
                    sheetNameInfo.put("namesource", "sheetname");
                    dealNameClosedCallBack(SerializationUtils.serializeToBase64(sheetNameInfo));
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }

        }
    }

    /**
     * 默认维度的成员编号Map对象
     */
    private Map<String, Long> getDefaultDimensionNumberIdMap() {
        // Builds the fixed members every report shares: the header's period, data type and version
        // ids, keyed by their system dimension numbers. All three header fields must be filled,
        // because getLong is called on each one directly.
        Map<String, Long> result = new HashMap(16);
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        DynamicObject datatype = (DynamicObject) getModel().getValue("datatype");
        DynamicObject version = (DynamicObject) getModel().getValue("version");
        result.put(SysDimensionEnum.BudgetPeriod.getNumber(), period.getLong("id"));
        result.put(SysDimensionEnum.DataType.getNumber(), datatype.getLong("id"));
        result.put(SysDimensionEnum.Version.getNumber(), version.getLong("id"));
        return result;
    }

    @Override
    public void registerListener(EventObject e) {
        // Clicks on the page-dimension member field and on the two name labels go to click();
        // clicks on either toolbar go to itemClick.
        addClickListeners("pagedimmember", "filename", "sheetname");
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl(REPORTPROCESS_ENTITY);
        //给报表分录添加行点击事件
        entryGrid.addRowClickListener(this);
        addItemClickListeners("toolbarap");
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Only the export button is checked before it runs; returning true from the check cancels
        // the click, and itemClick then does not export.
        String itemKey = evt.getItemKey();
        //导出动作前置事件
        if (StringUtils.equals("btn_export", itemKey)) {
            //报表页面维对象必录，不填则阻止提交
            evt.setCancel(beforeExportCheck());
        }
    }

    //必须要求都选择页面维成员
    private boolean beforeExportCheck() {
        // Checks only the reports that already have a cached page-dimension map, meaning rows that
        // were clicked or edited through the F7. The first map holding an empty or null member
        // number shows a tip and blocks the export. Reports never opened get their defaults later,
        // in createReportExportDataRequestList.
        Map<Long, Map<String, String>> allPageDimMemberMap = getAllPageDimMemberMap();
        for (Map.Entry<Long, Map<String, String>> entry : allPageDimMemberMap.entrySet()) {
            Long templateId = entry.getKey();
            Map<String, String> pageDimMemberMap = entry.getValue();
            if (pageDimMemberMap.containsValue("") || pageDimMemberMap.containsValue(null)) {
                this.getView().showTipNotification(ResManager.loadKDString("请完整填写页面维信息。", "BgmReportExportDataPlugin_6", "epm-eb-formplugin"));
                return true;
            }
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clickKey = evt.getItemKey();
        if (StringUtils.equals("btn_export", clickKey)) {
            // The current options are saved before exporting, so they are remembered even if the
            // export then fails.
            handleUserRemember();
            exportReportData();
        } else if ("btn_download".equals(clickKey)) {
            openDownloadPage();
        } else if ("btn_add".equals(clickKey)) {
            DynamicObjectCollection entity = this.getModel().getEntryEntity("reportprocess_entity");
            // Candidates for the add dialog are all report processes the caller offered minus
            // those already in the grid. For example, all [1, 2, 3] with [2] in the grid passes
            // [1, 3].
            List<Long> reportProcessIds = entity.stream().map(e -> e.getDynamicObject("reportprocess").getLong("id")).collect(Collectors.toList());
            List<Long> allProcessIds = new ArrayList<>(16);
            String allReportProcessJson = (String) this.getView().getFormShowParameter().getCustomParam("allReportProcessId");
            if (StringUtils.isNotEmpty(allReportProcessJson)) {
                allProcessIds = SerializationUtils.fromJsonString(allReportProcessJson, ArrayList.class);
            }
            allProcessIds.removeAll(reportProcessIds);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bgm_addexportreport");
            // The addReport callback sends the chosen rows to addReportToEntity; schemeId and
            // sourceType are passed on unchanged from this form's own parameters.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "addReport"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(allProcessIds));
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            formShowParameter.setCustomParam("schemeId", customParams.get("schemeId"));
            formShowParameter.setCustomParam("sourceType", customParams.get("sourceType"));
            formShowParameter.setCustomParam("pageType", "add");
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        if (!REPORTPROCESS_ENTITY.equals(name)) {
            return;
        }
        getModel().deleteEntryData(PAGEDIM_ENTITY);
    }

    /**
     * Opens the exported-file list as a 960 by 580 modal, filtered to the current model and to
     * files created by the current user.
     */
    private void openDownloadPage() {
        Long modelId = getModelId();

        final ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_exportfilelist");

        final OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);

        final StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);

        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(true);
        showParameter.setLookUp(false);

        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("creater", (getUserId()));

        ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("model", "=", modelId));
        filters.add(new QFilter("creater", "=", getUserId()));//仅显示当前账号已导出的文件
        showParameter.getListFilterParameter().setQFilters(filters);

        this.getView().showForm(showParameter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key decides the action: the page-dimension member field opens the member F7,
        // and either name label opens the naming-rule dialog for that label.
        String opkey = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(opkey, "pagedimmember")) {
            openPageDimMemberF7();
        } else if (StringUtils.equals(opkey, "filename") || StringUtils.equals("sheetname", opkey)) {
            openFileNameRulePage(opkey);
        }
    }

    /**
     * The label key serves three purposes at once: the dialog's source parameter, the
     * close-callback id that closedCallBack switches on, and the cache key of the format being
     * edited. The current selectedFiled list is re-serialized to Base64 for the dialog.
     */
    private void openFileNameRulePage(String closedCallBackId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_filesheetnamerule");
        if ("sheetname".equals(closedCallBackId)) {
            formShowParameter.setCaption(ResManager.loadKDString("报表导出sheet页命名规则", "BgmReportExportDataPlugin_7", "epm-eb-formplugin"));
        }
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportFileRulePlugin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, closedCallBackId));
        formShowParameter.setCustomParam("source", closedCallBackId);
        Map<String, Object> fileNameFormat = getFileNameFormat(closedCallBackId);
        formShowParameter.setCustomParam("selectedFiledStr", SerializationUtils.serializeToBase64(fileNameFormat.get("selectedFiled")));
        formShowParameter.setCustomParam("joiner", fileNameFormat.get("joiner"));
        formShowParameter.setCustomParam("fixvalue", fileNameFormat.get("fixvalue"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 页面维成员f7弹窗
     */
    private void openPageDimMemberF7() {
        //页面维列表
        EntryGrid entryGrid = this.getControl(PAGEDIM_ENTITY);
        //当前操作行
        int[] selectRows = entryGrid.getSelectRows();

        EntryGrid entryGrid1 = this.getControl(REPORTPROCESS_ENTITY);
        int[] selectRows1 = entryGrid1.getSelectRows();

        DynamicObject pageDimension = (DynamicObject) getModel().getValue("pagedimension", selectRows[0]);
        //维度编码
        String dimNumber = pageDimension.getString("number");

        DynamicObject reportprocess = (DynamicObject) getModel().getValue("reportprocess", selectRows1[0]);
        //报表模板id
        long templateId = reportprocess.getLong("template_id");
        //报表id
        long reportProcssId = reportprocess.getLong("id");

        DynamicObject period = (DynamicObject) getModel().getValue("period");
        long periodId = period.getLong("id");

        DynamicObject object = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity", "dataset");
        // The template is loaded only for its dataset id, which gives both the business model for
        // the F7 and, for Account, the dataset filter.
        if (null == object) {
            throw new KDBizException(ResManager.loadKDString("获取预算模板模板业务模型失败。", "BgmReportExportDataPlugin_8", "epm-eb-formplugin"));
        }
        //组织视图Id
        long entityViewId = this.getOrgViewId();
        //数据集Id
        long datasetId = object.getLong("dataset.id");

        ITemplateModel templateModel = getTemplateModel(templateId);
        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
        // The template's own Entity view is replaced by the organisation view passed in by the
        // caller, so Entity members are looked up in that view.
        dimensionViews.put(SysDimensionEnum.Entity.getNumber(), entityViewId);
        Long viewId = dimensionViews.get(dimNumber);
        //当前维度过滤条件，可能有多个成员
        List<QFilter> filters = getCurrentDimFilters(reportProcssId, templateId, templateModel, dimNumber, periodId, entityViewId);
        Long modelId = getModelId();
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());

        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        // The business model comes from the model cache by dataset id, not from the template
        // record.
        Long bizModelId = iModelCacheHelper.getBusModelByDataSet(datasetId);

        f7Param.setBusModelId(bizModelId);
        f7Param.setViewId(viewId);

        if (dimNumber.equals("Account")) {
            f7Param.setDatasetId(datasetId);
        }

        f7Param.addCustomFilter(filters);
        Map<String, String> pageDimMemberMap = getPageDimMemberMap(reportProcssId);
        // If the report already has a cached member for this dimension, the F7 opens with that
        // member pre-selected. Numbers that no longer resolve in the view are ignored.
        if (pageDimMemberMap != null) {
            if (pageDimMemberMap.get(dimNumber) != null) {
                Member member = iModelCacheHelper.getMember(dimNumber, viewId, pageDimMemberMap.get(dimNumber));
                if (member != null) {
                    // 弹窗新默认选中
                    f7Param.setSelectIds(Collections.singleton(member.getId()));
                }
            }
        }

        // The close callback uses PAGEDIM_ENTITY as its id, so closedCallBack writes the choice to
        // the grid and then re-caches the whole grid.
        NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, PAGEDIM_ENTITY));

    }

    /**
     * 成员F7的过滤条件
     */
    private List<QFilter> getCurrentDimFilters(Long reportProcssId, Long templateId, ITemplateModel templateModel, String dimNumber, Long periodId, Long entityViewId) {
        List<QFilter> filters = new ArrayList<>(10);
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(templateModel.getTemplateBaseInfo().getDatasetID());
        Map<String, List<Member>> dimSelectMembers = getDimSelectMembersMap(modelCacheHelper, templateModel, templateId, entityViewId);
        List<Member> selectMembers = dimSelectMembers.get(dimNumber);
        // Entity ignores the template selection and uses the whole subtree of the report's
        // organisation in the caller's org view. It throws if that organisation is not in the
        // view.
        if ("Entity".equals(dimNumber)) {
            //取批量导出组织视图的成员
            EntryGrid entryGrid1 = this.getControl(REPORTPROCESS_ENTITY);
            DynamicObject reportProcess = (DynamicObject) getModel().getValue("reportprocess", entryGrid1.getSelectRows()[0]);
            long orgId = reportProcess.getLong("entity.id");
            Member member = modelCacheHelper.getMember("Entity", entityViewId, Long.valueOf(orgId));
            selectMembers = member.getAllMembers();
        }

        this.getView().getPageCache().put("templateId", String.valueOf(templateId));
        // 处理维度关联规则
        Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(this.getView(), reportProcssId);
        // Relation rules apply only if this dimension has an entry in the relation map. Only
        // members chosen for dimensions listed above it in the grid constrain the result.
        if (!dimRelationMap.isEmpty() && dimRelationMap.containsKey(dimNumber)) {
            List<Long> dimRelationList = ReportHelper.getDimRelation(this.getView(), reportProcssId);
            Map<String, String> pageDimMemberMap = getPageDimMemberMapBeforeDim(dimNumber);
            Set<Long> memberIdSet = DimensionRelationUtils.getRelationMemId(modelCacheHelper, bizModelId, dimNumber, periodId, pageDimMemberMap, dimRelationMap, dimRelationList);
            // An empty allowed set leaves the list unchanged. Otherwise leaves outside the set are
            // removed, while non-leaf members are always kept.
            if (CollectionUtils.isNotEmpty(memberIdSet)) {
                //剩下层级过滤
                selectMembers = selectMembers.stream().filter(e -> memberIdSet.contains(e.getId()) || !e.isLeaf()).collect(Collectors.toList());
            }
        }
        Set<Long> selectMemberIds = selectMembers.stream().map(BaseCache::getId).collect(Collectors.toSet());
        // Dimensions listed in View.NoViewDimNums are filtered on the member id column; all others
        // are filtered on memberid.
        if (View.NoViewDimNums.contains(dimNumber)) {
            filters.add(new QFilter("id", "in", selectMemberIds));
        } else {
            filters.add(new QFilter("memberid", "in", selectMemberIds));
        }

        return filters;
    }

    /**
     * Delegates to the export helper, adding the model, process type and process id taken from
     * this form.
     */
    private Map<String, List<Member>> getDimSelectMembersMap(IModelCacheHelper modelCacheHelper, ITemplateModel templateModel, Long templateId, Long entityViewId) {
        return getExportHelper().getDimSelectMembersMap(getView(), getModelId(), getProcessType(), getProcessId(), modelCacheHelper, templateModel, templateId, entityViewId);
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Relation caches are keyed per report process in the page cache, so they are cleared for
        // every row before the dialog closes.
        super.beforeClosed(e);
        removeRelationCache();
    }

    /**
     * 移除维度关系和维度关系与构造组合中的缓存
     */
    private void removeRelationCache() {
        DynamicObjectCollection entryRowEntity = getModel().getEntryEntity(REPORTPROCESS_ENTITY);
        for (DynamicObject object : entryRowEntity) {
            Long reportProcssId = object.getLong("reportprocess.id");
            //清除维度关联规则
            ReportHelper.removeDimRelationCache(getView().getPageCache(), reportProcssId);
            //移除区间取值或排除缓存
            ReportHelper.removeDimMemRelationCache(getView().getPageCache(), reportProcssId);
        }
    }
    /**
     * Single-row variant, used during export to clear one report's relation caches right after its
     * request is built.
     */
    private void removeRelationCache(int row) {
            DynamicObject object = getModel().getEntryRowEntity(REPORTPROCESS_ENTITY,row);
            Long reportProcssId = object.getLong("reportprocess.id");
            //清除维度关联规则
            ReportHelper.removeDimRelationCache(getView().getPageCache(), reportProcssId);
            //移除区间取值或排除缓存
            ReportHelper.removeDimMemRelationCache(getView().getPageCache(), reportProcssId);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Row -1 is passed through unchanged; setPageDimEntryEntity then leaves the grid empty.
        int row = evt.getRow();
        setPageDimEntryEntity(row);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return means the child dialog was closed without a result, and nothing changes.
        if (returnData == null)
            return;
        switch (actionId) {
            case "filename":
            case "sheetname":
                dealNameClosedCallBack(returnData);
                break;
            // The choice is written to the grid first, because cachePageDimMemberMapAfterF7
            // snapshots the grid contents, not the returned row.
            case PAGEDIM_ENTITY:
                dealPageDimCloseCallBack(returnData);
                cachePageDimMemberMapAfterF7();
                break;
            case "addReport":
                addReportToEntity(returnData);
                break;
            // The export-file close callback needs no handling here, so it ends the same way as
            // unknown ids.
            case "exportCloseCallBack":
            default:
                break;
        }
    }

    //批量添加报表返回
    private void addReportToEntity(Object returnDataJson) {
        if (returnDataJson == null) {
            return;
        }
        List<List<Object>> returnData = SerializationUtils.fromJsonString(returnDataJson.toString(), ArrayList.class);
        for (List<Object> obj : returnData) {
            int i = this.getModel().createNewEntryRow(REPORTPROCESS_ENTITY);
            this.getModel().setValue("reportprocess", obj.get(0), i);
            this.getModel().setValue("reportname", obj.get(2), i);
            this.getModel().setValue("reportnumber", obj.get(1), i);
            this.getModel().setValue("entityname", obj.get(3), i);
        }

    }

    private void handleExportCloseCallBack(Map<String, Object> returnData) {
        return;
    }

    /**
     * 缓存f7选择之后的页面维成员
     */
    private void cachePageDimMemberMapAfterF7() {
        //页面维列表
        DynamicObjectCollection entryRowEntity = this.getModel().getEntryEntity(PAGEDIM_ENTITY);
        Map<String, String> updatePageDimMap = new HashMap<>();
        for (DynamicObject object : entryRowEntity) {
            updatePageDimMap.put(object.getString("pagedimension.number"), object.getString("pagedimmembernumber"));
        }
        EntryGrid entryGrid = this.getControl(REPORTPROCESS_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();

        Map<Long, Map<String, String>> allPageDimMemberMap = getAllPageDimMemberMap();
        DynamicObject reportProcess = (DynamicObject) getModel().getValue("reportprocess", selectRows[0]);
        Long reportProcessId = reportProcess.getLong("id");

        allPageDimMemberMap.put(reportProcessId, updatePageDimMap);
        this.getView().getPageCache().put("allPageDimMemberMap", SerializationUtils.serializeToBase64(allPageDimMemberMap));
    }

    /**
     * Created on first use and kept for the life of this plugin instance.
     */
    private ReportExportHelper exportHelper =null;
    private ReportExportHelper getExportHelper() {
        if (exportHelper ==null){
            exportHelper = ReportExportHelper.getInstance();
        }
        return exportHelper;
    }

    /**
     * Computes a report's default page-dimension member numbers through the export helper. It uses
     * the shared period, data type and version, the row's template, organisation and process, and
     * the caller's org view. Helper failures surface as KDBizException, which callers catch.
     */
    private Map<String, String> getDimMemberNumberMap(Map<Long, Map<String, String>> allPageDimMemberMap, DynamicObject row) {
        //默认
        Map<String, Long> defaultDimensionNumberIdMap = getDefaultDimensionNumberIdMap();
        DynamicObject period = (DynamicObject) getModel().getValue("period");

        Long templateId = row.getLong("reportprocess.template.id");
        Long reportProcssId = row.getLong("reportprocess.id");
        String orgNumber = row.getString("reportprocess.entity.number");
        return getExportHelper().getDimMemberNumberMap(getView(), allPageDimMemberMap , defaultDimensionNumberIdMap , getModelId(), period.getLong("id") , getProcessType(), getProcessId(),
                reportProcssId, templateId, row.getLong("reportprocess.entity.id"), orgNumber,
                getOrgViewId(), null);
    }

    /**
     * 缓存页面维成员
     *
     * @param row 报表分录行号
     */
    private void cachePageDimMemberMap(int row) {
        DynamicObject object = this.getModel().getEntryRowEntity(REPORTPROCESS_ENTITY, row);
        Long reportProcssId = object.getLong("reportprocess.id");
        Map<Long, Map<String, String>> allPageDimMemberMap = getAllPageDimMemberMap();
        Map<String, String> dimMemberNumberMap = allPageDimMemberMap.get(reportProcssId);
        if (dimMemberNumberMap == null) {
            allPageDimMemberMap.put(reportProcssId, getDimMemberNumberMap(allPageDimMemberMap, object));
            this.getView().getPageCache().put("allPageDimMemberMap", SerializationUtils.serializeToBase64(allPageDimMemberMap));
        }
    }


    /**
     * 选中维度之前的缓存好的（页面维成员缓存）
     *
     * @param dimNumber 当前维度
     */
    public Map<String, String> getPageDimMemberMapBeforeDim(String dimNumber) {
        DynamicObjectCollection entryRowEntity = getModel().getEntryEntity(PAGEDIM_ENTITY);
        Map<String, String> pageDimMemberMap = new HashMap<>(entryRowEntity.size());
        for (DynamicObject object : entryRowEntity) {
            String dim = object.getString("pagedimension.number");
            if (StringUtils.equals(dimNumber, dim)) {
                break;
            }
            pageDimMemberMap.put(dim, object.getString("pagedimmembernumber"));
        }
        return pageDimMemberMap;
    }

    /**
     * Returns a fresh deserialized copy, or a new empty map when nothing is cached. Changes made
     * to it take effect only once written back under "allPageDimMemberMap".
     */
    private Map<Long, Map<String, String>> getAllPageDimMemberMap() {
        //在缓存中获取页面维维度成员编号的map
        String allPageDimMemberMapCache = this.getView().getPageCache().get("allPageDimMemberMap");
        if (allPageDimMemberMapCache != null) {
            return (Map<Long, Map<String, String>>) SerializationUtils.deSerializeFromBase64(allPageDimMemberMapCache);
        }
        return new HashMap<>();
    }

    /**
     * Null means the report has no cached map yet, not that it has no page dimensions.
     */
    private Map<String, String> getPageDimMemberMap(Long processId) {
        Map<Long, Map<String, String>> allPageDimMemberMap = getAllPageDimMemberMap();
        return allPageDimMemberMap.get(processId);
    }

    /**
     * 页面维成员选择之后的回调处理
     *
     * @param returnData 返回的对象
     */
    private void dealPageDimCloseCallBack(Object returnData) {
        // The F7 is single-select, so only its first returned row is used. The target is the first
        // selected page-dimension row, the one whose member field opened the F7.
        ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);
        String dimMemberNumber = listSelectedRow.getNumber();
        String name = listSelectedRow.getName();
        EntryGrid entryGrid = this.getControl(PAGEDIM_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        this.getModel().setValue("pagedimmember", name, selectRows[0]);
        this.getModel().setValue("pagedimmembernumber", dimMemberNumber, selectRows[0]);
    }

    /**
     * Applies a name format returned by the rule dialog, or replayed from user memory. The label
     * shows the field captions joined by the joiner's sign, with fixvalue showing the literal
     * text. The updated format is then cached under the namesource key.
     */
    private void dealNameClosedCallBack(Object returnData) {
        Map<String, Object> nameFormatInfo = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) returnData);
        List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>) nameFormatInfo.get("selectedFiled");
        String joiner = (String) nameFormatInfo.get("joiner");
        String fixvalue = (String) nameFormatInfo.get("fixvalue");
        String namesource = (String) nameFormatInfo.get("namesource");
        List<String> selectedFiledNames = new ArrayList<>(10);
        for (BgmReportExportFileRulePlugin.FiledMember filedMember : selectedFiled) {
            if ("fixvalue".equals(filedMember.getFiledNumber())) {
                selectedFiledNames.add(fixvalue);
            } else {
                // Field numbers containing "org" are rewritten, so "org.name" becomes
                // "entity.name" and matches getName's entity branches. The objects are changed in
                // place inside nameFormatInfo, so the cached format holds the rewritten numbers.
                if (filedMember.getFiledNumber() != null) {
                    String replace = filedMember.getFiledNumber().replace("org", "entity");
                    filedMember.setFiledNumber(replace);
                }
                selectedFiledNames.add(filedMember.getFiledName());
            }
        }
        Label nameLabel = this.getControl(namesource);
        // An empty selection leaves the label's previous text, but the empty format is still
        // cached, and getName then falls back to the default file name.
        if (selectedFiledNames.size() > 0) {
            nameLabel.setText(StringUtils.join(selectedFiledNames, JoinerTypeEnum.getSignByIndex(joiner)));
        }
        cacheFileNameFormat(namesource, nameFormatInfo);
    }

    /**
     * Stored as Base64 under the label key, so getFileNameFormat and the rule dialog read the same
     * entry.
     */
    private void cacheFileNameFormat(String nameSource, Map<String, Object> nameFormatInfo) {
        this.getView().getPageCache().put(nameSource, SerializationUtils.serializeToBase64(nameFormatInfo));
    }

    /**
     * 缓存中获取名称格式信息
     * <p>
     * selectedFiled   已选字段
     * joiner          拼接方式
     * fixvalue        固定字符串
     */
    private Map<String, Object> getFileNameFormat(String nameSource) {
        String nameFormatInfo = this.getView().getPageCache().get(nameSource);
        if (nameFormatInfo == null) {
            throw new KDBizException(ResManager.loadKDString("名称格式信息获取失败。", "BgmReportExportDataPlugin_9", "epm-eb-formplugin"));
        }
        return (Map<String, Object>) SerializationUtils.deSerializeFromBase64(nameFormatInfo);
    }


    @Override
    public Long getModelId() {
        return ((DynamicObject) getModel().getValue("model")).getLong("id");
    }


    /**
     * 设置页面维实体
     *
     * @param row 报表分录行号
     */
    private void setPageDimEntryEntity(int row) {
        getModel().deleteEntryData(PAGEDIM_ENTITY);
        if (row == -1) {
            return;
        }

        // A failure computing defaults is shown as an error notification instead of being thrown.
        // The method then usually returns below with an empty grid, because nothing was cached.
        try {
            cachePageDimMemberMap(row);
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
        }

        DynamicObject entryRowEntity = getModel().getEntryRowEntity(REPORTPROCESS_ENTITY, row);
        //报表id
        long reportProcessId = entryRowEntity.getLong("reportprocess.id");

        //获取页面维成员Map（维度，成员）
        Map<String, String> dimMemberNumberMap = getPageDimMemberMap(reportProcessId);
        if (dimMemberNumberMap == null || dimMemberNumberMap.size() == 0) {
            return;
        }
        long templateId = entryRowEntity.getLong("reportprocess.template.id");
        // Member lookups use the template's dimension views, with Entity replaced by the caller's
        // org view. If there is no template model, every view id is null.
        Map<String, Long> dimensionViews = Collections.emptyMap();
        ITemplateModel templateModel = getTemplateModel(templateId);
        if (templateModel != null) {
            dimensionViews = templateModel.getDimensionView();
            dimensionViews.put(SysDimensionEnum.Entity.getNumber(), getOrgViewId());
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // One grid row is created per cached dimension, in the map's iteration order.
        // getPageDimMemberMapBeforeDim later relies on that grid order.
        int[] entryRows = this.getModel().batchCreateNewEntryRow(PAGEDIM_ENTITY, dimMemberNumberMap.size());
        int i = 0;
        for (Map.Entry<String, String> entry : dimMemberNumberMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Dimension dimension = modelCacheHelper.getDimension(key);
            Long viewId = dimensionViews.get(key);
            Member member = modelCacheHelper.getMember(key, viewId, value);

            this.getModel().setValue("pagedimension", dimension.getId(), entryRows[i]);
            // A cached number that no longer resolves leaves only the dimension filled, so
            // beforeExportCheck still sees the cached number but the user sees a blank member.
            if (member != null) {
                this.getModel().setValue("pagedimmember", member.getName(), entryRows[i]);
                this.getModel().setValue("pagedimmembernumber", member.getNumber(), entryRows[i]);
            }
            this.getView().setEnable(isPageDimMemberEnable(key), entryRows[i], new String[]{"pagedimmember"});
            i++;
        }
    }


    /**
     * Saves the checkbox values and both name formats under bgm_reportexport, so
     * setUserRememberValue can restore them next time. Template exports save nothing.
     */
    private void handleUserRemember() {
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            return;
        }
        userRememberController.saveIsDivideCell(isDivideCell(), "bgm_reportexport");
        userRememberController.saveIsIncludePageDim(isIncludePageDim(), "bgm_reportexport");
        Map<String, Object> filename = getFileNameFormat("filename");
        Map<String, Object> sheetname = getFileNameFormat("sheetname");
        userRememberController.saveFileNameRemember(SerializationUtils.serializeToBase64(filename), "bgm_reportexport");
        userRememberController.saveSheetNameRemember(SerializationUtils.serializeToBase64(sheetname), "bgm_reportexport");
    }

    /**
     * A null value reads as false; any other value is parsed from its string form, so only "true",
     * ignoring case, gives true.
     */
    private boolean isIncludePageDim() {
        Object checkbox_includepagedim = getModel().getValue("isincludepagedim");
        if (checkbox_includepagedim != null) {
            return Boolean.parseBoolean(checkbox_includepagedim.toString());
        }
        return false;
    }

    /**
     * Same parsing as isIncludePageDim: null or any text other than "true" gives false.
     */
    private boolean isDivideCell() {
        Object isDivideCell = getModel().getValue("isdividecell");
        if (isDivideCell != null) {
            return Boolean.parseBoolean(isDivideCell.toString());
        }
        return false;
    }


    /**
     * 数据类型和版本维度的页面维成员不允许修改
     */
    private boolean isPageDimMemberEnable(String dimNumber) {
        return !dimNumber.equals(SysDimensionEnum.DataType.getNumber()) && !dimNumber.equals(SysDimensionEnum.Version.getNumber());
    }

    /**
     * 导出报表数据
     */
    private void exportReportData() {
        try {
            List<ReportExportDataRequest> reportExportDataRequestList = createReportExportDataRequestList();
            // Rows that failed are already left out of the list. It is stashed in the page cache
            // so confirmCallBack can export the remaining rows if the user chooses to go on.
            if (errorInfoMap != null && errorInfoMap.size() > 0) {
                List<String> errorInfos = new ArrayList<>(16);
                for (Map.Entry<String, Set<String>> entry : errorInfoMap.entrySet()) {
                    String key = entry.getKey();
                    Set<String> value = entry.getValue();
                    for (String s : value) {
                        // Each line combines the template label and the error message through the
                        // "%1:%2" resource format, one line per template under each message.
                        errorInfos.add(ResManager.loadResFormat("%1:%2", "BgmReportExportDataPlugin_13", "epm-eb-formplugin", s, key));
                    }
                }
                getPageCache().put("reportExportDataRequestList", SerializationUtils.serializeToBase64(reportExportDataRequestList));
                String errorTitle = ResManager.loadKDString("当前导出中存在不符合合法性校验的模板，请确认是否继续导出", "BgmReportExportDataPlugin_12", "epm-eb-formplugin");
                this.getView().showConfirm(errorTitle, String.join("\n", errorInfos),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("exportDataConfirm"));
            } else {
                CloseCallBack closeCallBack = new CloseCallBack(this, "exportCloseCallBack");
                Map<String, String> returnTipsMap = reportExportDataController.exportReportData(reportExportDataRequestList, this.getView(), closeCallBack);
                if (returnTipsMap != null) {
                    // A success message takes precedence; the failure text shows only when no
                    // success text was returned.
                    String success = returnTipsMap.get("success");
                    String failed = returnTipsMap.get("failed");
                    if (StringUtils.isNotBlank(success)) {
                        this.getView().showSuccessNotification(success);
                    } else if (StringUtils.isNotBlank(failed)) {
                        this.getView().showTipNotification(failed);
                    }
                }
            }
        } catch (Exception exception) {
            //导出失败时将导出文件记录的状态置为2
            String exportFileId = getPageCache().get("exportfileid");
            if (StringUtils.isNotEmpty(exportFileId)) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
                if (dynamicObject != null) {
                    dynamicObject.set("status", "2");
                    SaveServiceHelper.update(dynamicObject);
                }
            }

            log.error(this.getClass().getName());
            log.error(exception);
            // Business exceptions are rethrown with their own message; any other exception is
            // wrapped with its full text from ThrowableHelper.
            if (exception instanceof KDBizException) {
                throw new KDBizException(exception.getMessage());
            } else {
                throw new KDBizException(ThrowableHelper.toString(exception));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("exportDataConfirm".equals(callBackId)) {
            if (result == MessageBoxResult.Yes) {
                try {
                    String reportExportDataRequestListStr = getPageCache().get("reportExportDataRequestList");
                    if (StringUtils.isNotEmpty(reportExportDataRequestListStr)) {
                        List<ReportExportDataRequest> reportExportDataRequestList = (List<ReportExportDataRequest>) SerializationUtils.deSerializeFromBase64(reportExportDataRequestListStr);
                        CloseCallBack closeCallBack = new CloseCallBack(this, "exportCloseCallBack");
                        Map<String, String> returnTipsMap = reportExportDataController.exportReportData(reportExportDataRequestList, this.getView(), closeCallBack);
                        if (returnTipsMap != null) {
                            String success = returnTipsMap.get("success");
                            String failed = returnTipsMap.get("failed");
                            if (StringUtils.isNotBlank(success)) {
                                this.getView().showSuccessNotification(success);
                            } else if (StringUtils.isNotBlank(failed)) {
                                this.getView().showTipNotification(failed);
                            }
                        }
                    }
                } catch (Exception exception) {
                    // Failure handling matches exportReportData: the file record is marked with
                    // status "2" and the error is rethrown as a business exception.
                    log.error(exception);
                    String exportFileId = getPageCache().get("exportfileid");
                    if (StringUtils.isNotEmpty(exportFileId)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
                        if (dynamicObject != null) {
                            dynamicObject.set("status", "2");
                            SaveServiceHelper.update(dynamicObject);
                        }
                    }
                    log.error(this.getClass().getName());
                    log.error(exception);
                    if (exception instanceof KDBizException) {
                        throw new KDBizException(exception.getMessage());
                    } else {
                        throw new KDBizException(ThrowableHelper.toString(exception));
                    }
                }
            }
        }
    }

    /**
     * 任务过程Id映射
     */
    private Map<Long, Long> getTaskProcessIdMap() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object taskProcessIdMap = formShowParameter.getCustomParam("taskProcessIdMap");
        if (taskProcessIdMap == null) {
            return null;
        }
        return (Map<Long, Long>) SerializationUtils.deSerializeFromBase64(taskProcessIdMap.toString());
    }

    //true:导出数据 false:导出模板
    private boolean isExportData() {
        return (boolean) getModel().getValue("isexportdata");
    }


    //获取方案id
    private Long getSchemeId() {
        // Only a Long parameter is accepted; any other type, or a missing one, gives null and
        // hides the byorgexport option.
        Object schemeId = this.getView().getFormShowParameter().getCustomParam("schemeId");
        if (schemeId instanceof Long) {
            return Long.valueOf(schemeId.toString());
        }
        return null;
    }

    //获取数据集id
    private Long getDatasetId() {
        // Same rule as getSchemeId: a value that is not a Long gives null.
        Object dataSetId = this.getView().getFormShowParameter().getCustomParam("dataSetId");
        if (dataSetId instanceof Long) {
            return Long.valueOf(dataSetId.toString());
        }
        return null;
    }

    /**
     * Maps each error message to the set of "name【number】" labels of the templates that raised it.
     * It is reset at the start of each request build.
     */
    private Map<String, Set<String>> errorInfoMap = null;

    /**
     * Builds one export request per report row. It uses the cached page-dimension map, or computes
     * defaults, along with the shared options, the per-row file and sheet names, and the chosen
     * member display flag.
     */
    private List<ReportExportDataRequest> createReportExportDataRequestList() {
        //错误集合
        errorInfoMap = new HashMap<>(16);
        Map<Long, Long> taskProcessIdMap = getTaskProcessIdMap();
        Object membershowtype = getModel().getValue("membershowtype");
        List<ReportExportDataRequest> reportExportDataRequests = new ArrayList<>(16);
        Map<Long, Map<String, String>> allPageDimMemberMap = getAllPageDimMemberMap();
        DynamicObjectCollection entity = getModel().getEntryEntity("reportprocess_entity");
        int rowIndex = 0;
        ProcessTypeEnum processType = getProcessType();
        for (DynamicObject object : entity) {
            long templateId = object.getLong("reportprocess.template.id");
            long reportProcessId = object.getLong("reportprocess.id");
            long taskProcessId;
            if (taskProcessIdMap != null) {
                // The value is unboxed into a primitive, so the map must hold an entry for every
                // report process id in the grid.
                taskProcessId = taskProcessIdMap.get(reportProcessId);
            } else {
                taskProcessId = getProcessId();
            }
            long entityId = object.getLong("reportprocess.entity.id");
            Map<String, String> pageDimMemberMap = allPageDimMemberMap.get(reportProcessId);
            // Reports never clicked have no cached map, so their defaults are computed here. A
            // failure records the template under its message and skips the row.
            if (pageDimMemberMap == null) {
                try {
                    pageDimMemberMap = getDimMemberNumberMap(allPageDimMemberMap, object);
                } catch (KDBizException e) {
                    log.error(e);
                    String number = object.getString("reportprocess.template.number");
                    String name = object.getString("reportprocess.template.name");
                    Set<String> strings = errorInfoMap.computeIfAbsent(e.getMessage(), t -> new HashSet<>(16));
                    strings.add(name + "【" + number + "】");
                    // rowIndex still advances on a skip, so getName reads the right grid row. With
                    // rows 0 to 2 and row 1 failing, the requests use rows 0 and 2.
                    rowIndex++;
                    continue;
                }
            }
            ReportExportDataRequest reportExportDataRequest = new ReportExportDataRequest(templateId, entityId, getOrgViewId(), reportProcessId,
                    taskProcessId, processType, getModelId(), isDivideCell(),
                    isIncludePageDim(), pageDimMemberMap, getName(rowIndex, "filename")
                    , getName(rowIndex, "sheetname"),
                    getExportTypeEnum(),isExportData());
            reportExportDataRequest.setFormId(getBizEntityNumber());
            // The report's relation caches are cleared once its request is built; skipped rows
            // keep theirs until the dialog closes.
            removeRelationCache(rowIndex);
            // Exactly one display flag is set, matching the chosen combo index. An empty combo
            // means names are shown; an index with no branch leaves every flag unset.
            if (membershowtype == null) {
                reportExportDataRequest.setShowDimName(true);
            } else {
                String memberShowTypeStr = membershowtype.toString();
                if (StringUtils.equals(MemberDisplayTypeEnum.NAME.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimName(true);
                } else if (StringUtils.equals(MemberDisplayTypeEnum.NUMBER.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimNumber(true);
                } else if (StringUtils.equals(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimNameNumber(true);
                } else if (StringUtils.equals(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimSimNameNumber(true);
                } else if (StringUtils.equals(MemberDisplayTypeEnum.SIMPLENAME.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowSimName(true);
                } else if (StringUtils.equals(MemberDisplayTypeEnum.LONGNUMBER.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimLongNumber(true);
                } else if (StringUtils.equals(MemberDisplayTypeEnum.LONGNAME.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimLongName(true);
                } else if (StringUtils.equals(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() + "", memberShowTypeStr)) {
                    reportExportDataRequest.setShowDimLongNameNumber(true);
                }
            }
            reportExportDataRequest.setUserId(getUserId());
            reportExportDataRequests.add(reportExportDataRequest);
            //传入上个页面查询的筛选条件
            reportExportDataRequest.setFilterMemberList(getFilter());
            rowIndex++;
        }
        return reportExportDataRequests;
    }

    /**
     * Null when the caller passed no filterInfo; otherwise the bytes from ObjectSerialUtil are
     * cast to a list of per-dimension member conditions.
     */
    private List<Map<String, List<MemberCondition>>> getFilter() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String filterInfo = (String) formShowParameter.getCustomParam("filterInfo");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(filterInfo)) {
            return (List<Map<String, List<MemberCondition>>>) ObjectSerialUtil.deSerializedBytes(filterInfo);
        }
        return null;
    }

    /**
     * Null when no exportType is passed. Any value other than EXPORT_DATA's string form counts as
     * EXPORT_TEMPLATE.
     */
    private ReportExportTypeEnum getExportTypeEnum() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object exportType = formShowParameter.getCustomParam("exportType");
        if (exportType == null) {
            return null;
        }
        return StringUtils.equals(exportType.toString(), ReportExportTypeEnum.EXPORT_DATA.toString()) ? ReportExportTypeEnum.EXPORT_DATA : ReportExportTypeEnum.EXPORT_TEMPLATE;
    }


    private Long getProcessId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("processId"));
    }

    /**
     * The process type arrives as a Base64-serialized enum value and is deserialized on every
     * call.
     */
    private ProcessTypeEnum getProcessType() {
        return (ProcessTypeEnum) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("processtype"));
    }

    /**
     * The organisation view id passed by the caller; it replaces the template's Entity view in
     * both member lookups and requests.
     */
    private long getOrgViewId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("orgViewId"));
    }

    /**
     * Resolves a name format into text for one report row. Report fields come from the grid,
     * organisation fields from the linked process, and unknown field numbers from the header
     * entity. For example, fields [report.name, entity.name] with the underscore joiner, report
     * "Budget" and organisation "HQ", give "Budget_HQ".
     */
    private String getName(int rowIndex, String nameSource) {
        Map<String, Object> nameFormat = getFileNameFormat(nameSource);
        List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>) nameFormat.get("selectedFiled");
        String joiner = (String) nameFormat.get("joiner");
        String fixValue = (String) nameFormat.get("fixvalue");
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject reportProcess = (DynamicObject) getModel().getValue("reportprocess", rowIndex);
        String reportNumber = (String) getModel().getValue("reportnumber", rowIndex);
        String reportName = (String) getModel().getValue("reportname", rowIndex);
        String orgNumber = reportProcess.getString("entity.number");
        String orgName = reportProcess.getString("entity.name");
        List<String> names = new ArrayList<>(10);
        String filedName;
        for (BgmReportExportFileRulePlugin.FiledMember filedMember : selectedFiled) {
            String filedNumber = filedMember.getFiledNumber();
            if ("fixvalue".equals(filedNumber)) {
                filedName = fixValue;
            } else if ("report.number".equals(filedNumber)) {
                filedName = reportNumber;
            } else if ("report.name".equals(filedNumber)) {
                filedName = reportName;
            } else if ("entity.number".equals(filedNumber)) {
                filedName = orgNumber;
            } else if ("entity.name".equals(filedNumber)) {
                filedName = orgName;
            } else {
                filedName = dataEntity.getString(filedNumber);
            }
            names.add(filedName);
        }

        // Only the file name has a fallback: an empty field list gives the default text for the
        // export type. An empty sheet format joins to an empty string.
        if ("filename".equals(nameSource) && names.size() == 0) {
            //默认导出名称
            ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();
            if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
                return ResManager.loadKDString("模板导出", "BgmReportExportDataPlugin_3", "epm-eb-formplugin");
            } else {
                //报表导出
                return ResManager.loadKDString("报表导出", "BgmReportExportDataPlugin_11", "epm-eb-formplugin");
            }
        } else {
            return StringUtils.join(names, JoinerTypeEnum.getSignByIndex(joiner));
        }
    }

    /**
     * Delegates to the export helper; setPageDimEntryEntity allows a null result, while
     * openPageDimMemberF7 uses it directly.
     */
    private ITemplateModel getTemplateModel(Long templateId) {
        return getExportHelper().getTemplateModel(templateId);
    }
}
