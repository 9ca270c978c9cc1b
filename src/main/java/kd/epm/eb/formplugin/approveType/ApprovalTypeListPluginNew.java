/*
 * Shows a list of approval types for one model and runs the toolbar actions on it. The model comes
 * from the model field, or else from the page's model parameter, and it filters the bill list. The
 * toolbar buttons open the editor or import form, export to a spreadsheet template, enable or
 * disable, delete, refresh, or run an upgrade service. The editor and import form are child forms,
 * and their close callbacks, matched by action id, refresh the list. Deleting takes two steps:
 * checkBeforeDelete vets the selection, then a confirm box leads to confirmCallBack. Enabling
 * saves only when every pending type has a business model and a non-empty scope, and nothing
 * overlaps.
 */
package kd.epm.eb.formplugin.approveType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveBaseType;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.pojo.TemplateEntryPojo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Also acts as the F7 select listener, so beforeF7Select can narrow what the model picker offers.
 */
public class ApprovalTypeListPluginNew extends AbstractListPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(ApprovalTypeListPluginNew.class);
    /**
     * Field key of the model picker. It is also the list filter column and the custom parameter
     * name that child forms receive and that getModelId reads back.
     */
    private static final String MODEL = "model";
    /**
     * Key of the bill list control that every selection, filter and refresh in this class goes
     * through.
     */
    private static final String BILL_LIST_AP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        // The filter listener keeps every list load restricted to the current model, and the
        // hyperlink listener sends row links to hyperLinkClick.
        BillList billList = this.getControl(BILL_LIST_AP);
        billList.addHyperClickListener(this);
        billList.addSetFilterListener(this::setFilter);
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Lets beforeF7Select add model filters whenever the model picker opens; toolbar clicks
        // reach itemClick.
        addF7SelectListener(this, MODEL);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Falls back in order: first the field or page parameter through getModelId, then the
        // user's last remembered model. A result of 0 means none was found.
        Long modelId = getModelId();
        if (modelId == 0) {
            modelId = ConvertUtils.toLong(UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL, false));
        }
        if (modelId == 0) {
            // Without a model the user only gets a warning. modelChanged still runs with 0, so the
            // list is filtered on model id 0.
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。","ApprovalTypeListPluginNew_0", "epm-eb-formplugin",new Object[0]));
        } else {
            this.getModel().setValue(MODEL, modelId);
        }
        modelChanged(modelId);
    }

    @Override
    protected void addColumnKeysToHide4NewEb(Set<String> colsToHide) {
        super.addColumnKeysToHide4NewEb(colsToHide);
        // The business model name column is hidden on top of whatever the base class already
        // hides.
        colsToHide.add("bizmodel.name");
    }

    /**
     * Reloads the list for the model that getModelId resolves now. It runs after every action that
     * changes data or the model.
     */
    private void refreshBillList() {
        Long modelId = getModelId();
        modelChanged(modelId);
    }

    /**
     * Replaces the list filter, clears the selection and reloads. Clearing comes first so later
     * toolbar actions do not work on rows picked under the previous filter.
     */
    private void modelChanged(Long modelId) {
        BillList billList = this.getControl(BILL_LIST_AP);
        billList.setFilter(new QFilter(MODEL, "=", modelId));
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Runs on every list load, so the model filter also holds for reloads that do not go
        // through modelChanged.
        e.addCustomQFilter(new QFilter(MODEL, "=", getModelId()));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if (MODEL.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // Keeps the picker control's existing filters and appends the model filters from
            // ModelUtil. A null list is replaced so that addAll has a target.
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public Long getModelId() {
        // The field value wins. When the field is empty, the model id the opener passed as a
        // custom parameter is used instead.
        Object modelObj = this.getModel().getValue(MODEL);
        long modelId;
        if (modelObj != null) {
            modelId = ((DynamicObject) modelObj).getLong("id");
        } else {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            modelId = ConvertUtils.toLong(formShowParameter.getCustomParam(MODEL));
        }
        return modelId;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_add":
                // Id 0 opens the editor without a pkId parameter, which means a new type.
                openApprovalType(0L);
                break;
            case "btn_delete":
                doDelete();
                break;
            case "btn_import":
                openImportPage();
                break;
            case "btn_export":
                exportData();
                break;
            case "btn_enable":
                setEnable(true);
                break;
            case "btn_unable":
                setEnable(false);
                break;
            case "btn_refresh":
                refreshBillList();
                break;
            case "btn_update": {
                // Calls the upgrade business service with four null arguments and reports only
                // whether its result succeeded. The list is not refreshed afterwards.
                UpgradeResult result = (UpgradeResult) DispatchServiceHelper.invokeBizService("epm", "eb", "ApproveTypeUpgradeService", "beforeExecuteSqlWithResult", new Object[]{null, null, null, null});
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("升级成功", "", "", new Object[0]));

                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("升级失败", "", "", new Object[0]));

                }
                break;
        }
    }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        super.hyperLinkClick(e);
        BillList billList = this.getControl(BILL_LIST_AP);
        ListSelectedRow currentRow = billList.getCurrentSelectedRowInfo();
        // The link opens the clicked row.
        openApprovalType(ConvertUtils.toLong(currentRow.getPrimaryKeyValue()));
    }

    //打开审批类型界面
    private void openApprovalType(long approveTypeId) {
        // The editor opens in a new main tab with the current model as a parameter. Its close
        // callback id, openApprovalType, makes closedCallBack refresh the list.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_approvetype");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Long modelId = getModelId();
        showParameter.setCustomParam(MODEL, modelId);
        showParameter.setCloseCallBack(new CloseCallBack(this, "openApprovalType"));
        // pkId is only set for an existing row; for 0 the parameter stays absent.
        if (approveTypeId != 0L) showParameter.setCustomParam("pkId", approveTypeId);
        // The flag is set when either the current form or the model counts as new EB. exportData
        // uses the same test to pick its template.
        if (NewEbAppUtil.isNewEbForm(getView()) || NewEbAppUtil.isNewEbModel(modelId)) {
            showParameter.setCustomParam("newEbForm", "true");
        }
        this.getView().showForm(showParameter);
    }

    //删除审批类型
    private void doDelete() {
        // checkBeforeDelete returns true when deletion must stop, and it has already shown the
        // reason by then.
        if (checkBeforeDelete()) return;
        // The delete itself happens in confirmCallBack under callback id delete, and only if the
        // user does not cancel.
        this.getView().showConfirm(ResManager.loadKDString("是否确定删除选中的数据？", "ApprovalTypeListPluginNew_1", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete", this));
    }

    /**
     * Returns true to block deletion in three cases. These are an empty selection, any selected
     * type whose status is enabled, or any bill of a selected type in billstatus B that the
     * workflow service reports as in process.
     */
    private boolean checkBeforeDelete() {
        BillList billList = this.getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApprovalTypeListPluginNew_16", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        List<Object> pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        QFilter qFilter1 = new QFilter("id", "in", pkIds);
        // One query covers all selected ids, and the first enabled row ends the check.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_approvaltypeentity", "status", new QFilter[]{qFilter1});
        for (DynamicObject dynamicObject : query) {
            boolean enable = dynamicObject.getBoolean("status");
            if (enable) {
                this.getView().showErrorNotification(ResManager.loadKDString("启用状态的审批类型，不允许删除。", "ApprovalTypeListPluginNew_27", "epm-eb-formplugin", new Object[0]));
                return true;
            }
        }
        // Only bills in status B are looked up, and each is then checked with a separate workflow
        // call.
        QFilter qFilter = new QFilter("approvetype", "in", pkIds);
        qFilter.and("billstatus", "=", "B");
        DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill", "id", new QFilter[]{qFilter});
        List<String> billIds = bills.stream().map(e -> e.getString("id")).collect(Collectors.toList());
        for (String billId : billIds) {
            boolean inProcess = WorkflowServiceHelper.inProcess(billId);
            if (inProcess) {
                this.getView().showErrorNotification(ResManager.loadKDString("已存在工作流审核单据，不允许删除。", "ApprovalTypeListPluginNew_17", "epm-eb-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    //打开导入页
    private void openImportPage() {
        // The map carries the model id to the import form.
        Map<String, Object> customParams = new HashMap(16);
        customParams.put(MODEL, this.getModelId());
        String caption = ResManager.loadKDString("导入", "ApprovalTypeListPluginNew_2", "epm-eb-formplugin", new Object[0]);
        // The import logic sits in this plugin, which is attached to the shared import form.
        String plugin = "kd.epm.eb.formplugin.approveType.ApproveTypeImportPlugin";
        String actionId = "importApproveType";
        this.showImportPage(caption, plugin, actionId, customParams);
    }

    /**
     * Opens the generic import form as a modal. The config's own plugins are cleared so that only
     * the given plugin runs. The close callback carries actionId, and closedCallBack matches it to
     * report the outcome.
     */
    public void showImportPage(String caption, String plugin, String actionId, Map<String, Object> customParams) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(caption);
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin(plugin);
        CloseCallBack callBack = new CloseCallBack(this, actionId);
        showParameter.setCustomParams(customParams);
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    //导出数据
    private void exportData() {
        // Exports the selected types into a copy of a bundled workbook template. Sheet 0 gets one
        // row per type and sheet 1 lists the model's templates, then the file is offered as a
        // download.
        BillList billList = this.getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApprovalTypeListPluginNew_16", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<Object> pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // Loads the full objects so that entry rows and the referenced business model, template
        // and schema fields can be read.
        DynamicObject[] approveTypes = BusinessDataServiceHelper.load(pkIds.stream().toArray(), EntityMetadataCache.getDataEntityType("eb_approvaltypeentity"));
        Long modelId = getModelId();
        String path = "approveRelatTemplate/approveTypeImportTemplateNew.xlsx";
        // New EB drops the two business model columns. Every later column shifts left by two, and
        // the status column that gets the drop-down moves from 6 to 4.
        boolean isNewEB = NewEbAppUtil.isNewEbForm(getView()) || NewEbAppUtil.isNewEbModel(modelId);
        int colIndex = 6;
        if (isNewEB) {
            path = "approveRelatTemplate/approveTypeImportTemplateNew_bg.xlsx";
            colIndex = 4;
        }
        InputStream inputStream = null;
        try {
            // Read from the classpath; a missing resource is reported as a business error.
            inputStream = this.getClass().getClassLoader().getResourceAsStream(path);
            if (inputStream == null)
                throw new KDBizException(ResManager.loadKDString("获取模板信息失败，请联系管理员。", "ApprovalTypeListPluginNew_4", "epm-eb-formplugin", new Object[0]));
            XSSFWorkbook workbook;
            try {
                workbook = new XSSFWorkbook(inputStream);
            } catch (Exception ex) {
                log.error(ex);
                throw new KDBizException(ResManager.loadKDString("解析模板失败，请联系管理员。", "ApprovalTypeListPluginNew_5", "epm-eb-formplugin", new Object[0]));
            }
            // These two builders are reused, first for the templates and then for the central
            // schemas of each type. After each read they are reset to length 0.
            StringBuilder numberStr = new StringBuilder();
            StringBuilder nameStr = new StringBuilder();
            ApproveTypeUtils.getInstance().supportMultiLangForTitle(workbook, isNewEB);
            XSSFSheet sheet = workbook.getSheetAt(0);
            CellStyle textCellStyle = POIUtils.get().getTextCellStyle(workbook);
            // Incremented before each write, so the first type lands on row index 3 and rows 0 to
            // 2 keep the template's content.
            int rowIndex = 2;
            for (DynamicObject approveType : approveTypes) {
                String name = approveType.getString("name");
                String number = approveType.getString("number");
                String bizName = approveType.getString("bizmodel.name");
                String bizNumber = approveType.getString("bizmodel.number");
                boolean status = approveType.getBoolean("status");
                String statusName = status ? ResManager.loadKDString("启用", "ApprovalTypeListPluginNew_7", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("禁用", "ApprovalTypeListPluginNew_6", "epm-eb-formplugin", new Object[0]);
                String type = approveType.getString("audit_type");
                long curVersion = approveType.getLong("curdataversion");
                DynamicObjectCollection entryEntity = approveType.getDynamicObjectCollection("entryentity");
                // Only entries of the type's current data version are exported, filtered through
                // the type's audit type.
                List<DynamicObject> filterRecords = ApproveTypeUtils.getInstance().filterCurVersionData(entryEntity, curVersion, type);
                for (DynamicObject entry : filterRecords) {
                    String tempNumber = entry.getString("template.number");
                    String tempName = entry.getString("template.name");
                    numberStr.append(tempNumber).append(",");
                    nameStr.append(tempName).append(",");
                }
                String tempNumbers = "";
                String tempNames = "";
                // Cuts off the trailing comma: templates T1 and T2 build "T1,T2," and export as
                // "T1,T2". With no entries both cells get empty strings.
                if (StringUtils.isNotEmpty(numberStr.toString())) {
                    tempNumbers = numberStr.substring(0, numberStr.length() - 1);
                    tempNames = nameStr.substring(0, nameStr.length() - 1);
                    numberStr.setLength(0);
                    nameStr.setLength(0);
                }
                boolean centralSplitStatus = approveType.getBoolean("centralsplit");
                String centralSplitStatusName = centralSplitStatus ? ResManager.loadKDString("是", "ControlBillCheckListPlugin_6", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("否", "ControlBillCheckListPlugin_7", "epm-eb-formplugin", new Object[0]);
                DynamicObjectCollection centralEntityColl = approveType.getDynamicObjectCollection("entryentity_relation");
                for (DynamicObject entry : centralEntityColl) {
                    String schemaNumber = entry.getString("centralschema.number");
                    String schemaName = entry.getString("centralschema.name");
                    numberStr.append(schemaNumber).append(",");
                    nameStr.append(schemaName).append(",");
                }
                String schemaNumbers = "";
                String schemaNames = "";
                if (StringUtils.isNotEmpty(numberStr.toString())) {
                    schemaNumbers = numberStr.substring(0, numberStr.length() - 1);
                    schemaNames = nameStr.substring(0, nameStr.length() - 1);
                    numberStr.setLength(0);
                    nameStr.setLength(0);
                }
                rowIndex++;
                ExcelHelper.setCellValue(sheet, null, rowIndex, 0, number);
                ExcelHelper.setCellValue(sheet, textCellStyle, rowIndex, 1, name);
                // The business model number and name go to columns 2 and 3 only outside new EB.
                if (!isNewEB) {
                    ExcelHelper.setCellValue(sheet, null, rowIndex, 2, bizNumber);
                    ExcelHelper.setCellValue(sheet, textCellStyle, rowIndex, 3, bizName);
                }
                ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 2 : 4, tempNumbers);
                ExcelHelper.setCellValue(sheet, textCellStyle, rowIndex, isNewEB ? 3 : 5, tempNames);
                ExcelHelper.setCellValue(sheet, textCellStyle, rowIndex, isNewEB ? 4 : 6, statusName);
                ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 5 : 7, centralSplitStatusName);
                ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 6 : 8, schemaNumbers);
                ExcelHelper.setCellValue(sheet, textCellStyle, rowIndex, isNewEB ? 7 : 9, schemaNames);
            }
            String[] values = new String[]{ResManager.loadKDString("启用", "OffsetRuleListPlugin_5", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("禁用", "OffsetRuleListPlugin_8", "epm-eb-formplugin", new Object[0])};
            // Attaches the enable/disable choice list to colIndex, which matches the status column
            // written above (6, or 4 for new EB).
            ApproveTypeUtils.getInstance().addDropDown(workbook, values, 3, 100, colIndex, colIndex);
            // Sheet 1 is filled from row index 1 with number and name in columns 2 and 3. It holds
            // every template of the model, not only those used by the exported types.
            XSSFSheet tempSheet = workbook.getSheetAt(1);
            QFilter qFilter = new QFilter(MODEL, "=", modelId);
            DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "number, name", new QFilter[]{qFilter});
            rowIndex = 1;
            for (DynamicObject template : templates) {
                ExcelHelper.setCellValue(tempSheet, null, rowIndex, 2, template.getString("number"));
                ExcelHelper.setCellValue(tempSheet, textCellStyle, rowIndex++, 3, template.getString("name"));
            }

            String fileName = ResManager.loadKDString("审批类型导出数据", "ApprovalTypeListPluginNew_8", "epm-eb-formplugin", new Object[0]);
            String url;
            try {
                url = ImportAndExportUtil.writeFile(workbook, fileName);
            } catch (IOException ex) {
                log.error(ex);
                throw new KDBizException(ResManager.loadKDString("导出数据失败，请联系管理员。", "ApprovalTypeListPluginNew_26", "epm-eb-formplugin", new Object[0]));
            }
            if (StringUtils.isNotEmpty(url)) {
                // Registers the temp file with the EB app number for new EB, otherwise BGMD, and
                // 10000, then tells the client to download the url. An empty url skips both steps.
                ImportAndExportUtil.addTempFileCheck(url, "eb_approvaltypelist_new",
                        isNewEB ? ApplicationTypeEnum.EB.getAppnum() : ApplicationTypeEnum.BGMD.getAppnum(), 10000);
                ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
            }
            writeLog("export", new MultiLangEnumBridge("导出","AnalyseReportTemplateListPlugin_18", "epm-eb-formplugin"), new MultiLangEnumBridge("导出成功","AnalyseReportTemplateListPlugin_19", "epm-eb-formplugin"));
        } catch (Exception ex) {
            // Business errors raised above pass through with their own message. Anything else is
            // logged and replaced by a generic export failure.
            if (ex instanceof KDBizException) throw ex;
            log.error(ex);
            throw new KDBizException(ResManager.loadKDString("导出数据失败，请联系管理员。", "ApprovalTypeListPluginNew_26", "epm-eb-formplugin", new Object[0]));
        } finally {
            // The template stream is closed on every path, and a failure to close is only logged.
            if (inputStream!=null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    log.error(e);
                }
            }
        }
    }

    //启用、禁用
    private void setEnable(boolean enable) {
        // Disabling sets status 0 on every selected type. Enabling checks only types that are
        // still disabled. Each needs a business model and entry rows for its current version that
        // build a non-empty allocation record. A passing type gets status 1, and its record is
        // grouped by business model id for the conflict check. Already enabled types stay as
        // loaded.
        BillList billList = this.getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApprovalTypeListPluginNew_16", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Object[] pkArray = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        DynamicObject[] approveTypes = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eb_approvaltypeentity"));
        List<String> noBusiness = new ArrayList<>(16);
        List<String> noAllocateRecord = new ArrayList<>(16);
        // Base filter for the same model with status 1. It is passed into record building and
        // later narrows the database lookup of records that are already allocated.
        QFilter qFilter = new QFilter(MODEL, "=", getModelId());
        qFilter.and("status", "=", "1");
        Map<Long, List<AllocateRecord>> toModifyRecords = new HashMap<>(16);
        // Holds one ApproveBaseType per audit type, created on first use and reused for later
        // types with the same audit type.
        Map<String, ApproveBaseType> approveTypeMap = new HashMap<>(16);
        // Filled by buildHasAllocateRecords and handed to the two add*QFilter calls after the
        // loop.
        Set<Long> toQueryTemplates = new HashSet<>(16);
        Set<Long> toQueryEntities = new HashSet<>(16);
        for (DynamicObject approveType : approveTypes) {
            if (!enable) {
                approveType.set("status", "0");
                continue;
            }
            DynamicObject bizModel = approveType.getDynamicObject("bizmodel");
            if (bizModel == null) {
                noBusiness.add(approveType.getString("name"));
            } else {
                boolean status = approveType.getBoolean("status");
                if (!status) {   //启用
                    DynamicObjectCollection entryEntity = approveType.getDynamicObjectCollection("entryentity");
                    String audit_type = approveType.getString("audit_type");
                    long dataVersion = approveType.getLong("curdataversion");
                    List<DynamicObject> entryRows = ApproveTypeUtils.getInstance().filterCurVersionData(entryEntity, dataVersion, audit_type);
                    if (entryRows.size() == 0) {
                        noAllocateRecord.add(approveType.getString("name"));
                    } else if (noBusiness.size() == 0 && noAllocateRecord.size() == 0) {
                        ApproveBaseType type = approveTypeMap.computeIfAbsent(audit_type, k -> ApproveTypeUtils.getInstance().getApproveType(audit_type, null, null));
                        AllocateRecord allocateRecord = type.buildHasAllocateRecords(entryRows, toQueryTemplates, toQueryEntities, qFilter);
                        if (type.isRecordEmpty(allocateRecord)) {
                            noAllocateRecord.add(approveType.getString("name"));
                        } else {
                            List<AllocateRecord> records = toModifyRecords.computeIfAbsent(bizModel.getLong("id"), k -> new ArrayList<>(16));
                            records.add(allocateRecord);
                            approveType.set("status", "1");
                        }
                    }
                }
            }
        }
        // Must come after the loop, because toQueryTemplates and toQueryEntities are only complete
        // once every record is built. qFilter goes along with them before the conflict lookup
        // reuses it.
        ApproveBaseType baseType = new ApproveBaseType(getView(), getModel());
        baseType.addTemplateQFilter(qFilter, toQueryTemplates);
        baseType.addEntityQFilter(toQueryEntities, qFilter);
        // A missing business model is reported before a missing scope. In either case nothing is
        // saved.
        if (noBusiness.size() != 0) {
            getView().showErrorNotification(ResManager.loadKDString("启用失败，审批类型“%s”未关联业务模型", "ApprovalTypeListPluginNew_10", "epm-eb-formplugin", new Object[]{String.join(",", noBusiness)}));
        } else if (noAllocateRecord.size() == 0) {
            Set<String> conflictTypeList = new HashSet<>(16);
            boolean toEnableConflict = false;
            // Works per business model. Pending records are first compared pairwise, then each one
            // against the stored records of that model's other enabled types.
            for (Map.Entry<Long, List<AllocateRecord>> toModifyRecord : toModifyRecords.entrySet()) {
                if (toEnableConflict) break;
                Long bizModelId = toModifyRecord.getKey();
                QFilter qf = new QFilter("bizmodel", "=", bizModelId);
                // Excluding the selected ids keeps a type from conflicting with its own stored
                // record.
                qf.and("id", "not in", Arrays.asList(pkArray));
                AllocateRecord allocatedRecordFromDB = ApproveTypeUtils.getInstance().buildAllocatedRecordFromDB(qf.and(qFilter));
                List<AllocateRecord> records = toModifyRecord.getValue();
                // Each pair is compared once (j starts at i+1) using the template ids of the first
                // detail record. Example: pending records with templates {1,2} and {2,3} share id
                // 2 and set the flag. A record without templates skips both checks.
                for (int i = 0; i < records.size(); i++) {
                    AllocateRecord record = records.get(i);
                    List<Long> templates = getTemplatesFromRecord(record);
                    if (templates != null) {
                        for (int j = i + 1; j < records.size(); j++) {
                            AllocateRecord _record = records.get(j);
                            List<Long> _templates = getTemplatesFromRecord(_record);
                            if (_templates != null && CollectionUtils.containsAny(templates, _templates)) {
                                toEnableConflict = true;
                                break;
                            }
                        }
                        if (toEnableConflict) break;
                        // The set passed here is what the error below joins into the list of
                        // conflicting type names.
                        ApproveTypeUtils.getInstance().checkRecordConflict(record, allocatedRecordFromDB, conflictTypeList, getModelId(),0L);
                    }
                }
            }
            // Conflicts between pending records are reported before conflicts with stored types.
            // Only when there are neither is anything saved.
            if (toEnableConflict) {
                getView().showErrorNotification(ResManager.loadKDString("启用失败，待启用的记录存在冲突。", "ApprovalTypeListPluginNew_19", "epm-eb-formplugin", new Object[0]));
            } else if (conflictTypeList.size() != 0) {
                getView().showErrorNotification(ResManager.loadKDString("启用失败，待启用的记录与审批类型“%s”中的已分配记录冲突。", "ApprovalTypeListPluginNew_18", "epm-eb-formplugin", new Object[]{String.join("; ", conflictTypeList)}));
            } else {
                //日志
                Set<String> numbers = Arrays.stream(approveTypes).map(e -> e.getString("number")).collect(Collectors.toSet());
                MultiLangEnumBridge opName = new MultiLangEnumBridge("启用", "ApprovalTypeListPluginNew_20", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("编码%1$s，启用成功", "ApprovalTypeListPluginNew_21", "epm-eb-formplugin");
                // Saves every loaded object, including those whose status this call did not
                // change.
                SaveServiceHelper.save(approveTypes);
                if (enable) {
                    getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "ApprovalTypeListPluginNew_12", "epm-eb-formplugin", new Object[0]));
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ApprovalTypeListPluginNew_13", "epm-eb-formplugin", new Object[0]));
                    // The log texts default to the enable wording and are swapped here for
                    // disabling.
                    opName = new MultiLangEnumBridge("禁用", "ApprovalTypeListPluginNew_22", "epm-eb-formplugin");
                    opDesc = new MultiLangEnumBridge("编码%1$s，禁用成功", "ApprovalTypeListPluginNew_23", "epm-eb-formplugin");
                }
                writeLog("update", opName, opDesc, new String[]{String.join("、", numbers)});
                // Refreshing clears the selection, so the next action starts from fresh rows.
                refreshBillList();
            }
        } else {
            // Reached only when some type lacked a usable scope; the type names are joined with
            // commas.
            getView().showErrorNotification(ResManager.loadKDString("启用失败，审批类型“%s”不存在审批范围", "ApprovalTypeListPluginNew_11", "epm-eb-formplugin", new Object[]{String.join(",", noAllocateRecord)}));
        }
    }

    /**
     * Returns the template ids of the first detail record. It returns null when there is no detail
     * record or that record has no templates, and callers treat null as nothing to compare.
     */
    private List<Long> getTemplatesFromRecord(AllocateRecord record) {
        List<AllocateDetailRecord> templateRecords = record.getTemplateRecords();
        if (templateRecords == null || templateRecords.size() == 0) return null;
        AllocateDetailRecord allocateDetailRecord = templateRecords.get(0);
        List<TemplateEntryPojo> templates = allocateDetailRecord.getTemplates();
        if (templates == null || templates.size() == 0) return null;
        return templates.stream().map(template -> template.getId()).collect(Collectors.toList());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Any close of the editor refreshes the list, whether or not it saved.
        if ("openApprovalType".equals(actionId)) {
            refreshBillList();
        } else if ("importApproveType".equals(actionId)) {
            Object returnData = event.getReturnData();
            // The import form signals success with the text successful. Any other result leaves
            // the list unchanged and shows no message.
            if (returnData != null && "successful".equals(returnData.toString())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ApprovalTypeListPluginNew_14", "epm-eb-formplugin", new Object[0]));
                refreshBillList();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Cancel ends here, so nothing is deleted.
        if (MessageBoxResult.Cancel == event.getResult()) return;
        String callBackId = event.getCallBackId();
        if ("delete".equals(callBackId)) {
            BillList billList = this.getControl(BILL_LIST_AP);
            // The selection is read again at this point, so it is whatever is selected when the
            // dialog closes.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<Object> pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", pkIds);
            DeleteServiceHelper.delete("eb_approvaltypeentity", new QFilter[]{qFilter});
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ApprovalTypeListPluginNew_15", "epm-eb-formplugin", new Object[0]));
            refreshBillList();
            Set<Long> deleteIds = pkIds.stream().map(ConvertUtils::toLong).collect(Collectors.toSet());
            //删除成员引用记录
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.APPROVE_TYPE.getType(), deleteIds});
            Set<String> numbers = selectedRows.stream().map(ListSelectedRow::getNumber).collect(Collectors.toSet());
            writeLog("delete", new MultiLangEnumBridge("删除","ApprovalTypeListPluginNew_24", "epm-eb-formplugin"), new MultiLangEnumBridge("编码%1$s, 删除成功","ApprovalTypeListPluginNew_25", "epm-eb-formplugin"), new String[]{String.join("、", numbers)});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        // Only the first change entry is read.
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        Object oldValue = changeSet.getOldValue();
        String name = property.getName();
        if (MODEL.equals(name)) {
            // Clearing the model field is undone by writing back the old value, so the list is
            // never left without a model. A real change is remembered for the user and reloads the
            // list.
            if (newValue == null) this.getModel().setValue(MODEL, oldValue);
            else {
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), ((DynamicObject) newValue).getLong("id"));
                refreshBillList();
            }
        }
    }
}
