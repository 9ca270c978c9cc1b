/*
 * Drives an edit form that maps organizations to the people who receive budget-control warnings: a
 * header org type plus a grid whose rows each pair an org (an Entity-dimension member under a
 * chosen org view, or an administrative org) with persons and an enabled/disabled status. Form
 * events set up the model, business model and a cached default org view, then keep each row's org
 * type, view and org consistent as fields change. Switching the header org type while rows exist
 * asks for confirmation and coordinates beforePropertyChanged, propertyChanged and confirmCallBack
 * through the page-cache flag "noCheckOrgType". Import opens a modal form whose returned pojos are
 * merged into the grid, and export writes grid rows into a generated xlsx workbook offered as a
 * download. Saving runs header and row validation first.
 */
package kd.epm.eb.formplugin.control.budgetwarnning;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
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
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.ControlWarningRecipientMappingPojo;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 预警接收人映射
 */
public class ControlWarningRecipientMappingPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener, RowClickEventListener {

    private static final String ORG_TYPE = "orgtype";
    private static final String ORG_TYPE_ITEM = "orgtypeitem";
    private static final String BG_ORG_VIEW = "bgorgview";
    private static final String ORG = "org";
    private static final String PERSON = "person";
    private static final String STATUS = "status";
    private static final String IMPORT = "import";
    private static final String EXPORT = "export";
    private static final String BOS_ADMIN_ORG="bos_adminorg";
    private static final String EPM_ENTITY_MEMBER_TREE = "epm_entitymembertree";
    /**
     * Page-cache key holding the default org view id as a string; setBgOrgViewCache writes it and
     * getBgOrgViewCache reads it when the first grid row is added.
     */
    private static final String CACHE_BG_ORG_VIEW = "cache_bgorgview";

    /**
     * Localized header texts for the import/export sheet; getExportTemp compares each entry of
     * titles against these to decide which tip or dropdown a header cell gets.
     */
    private static String orgType() {
        return ResManager.loadKDString("组织类型", "ControlWarningRecipientMappingPlugin_21", "epm-eb-formplugin");
    }
    private static String orgViewName() {
        return ResManager.loadKDString("组织视图名称", "ControlWarningRecipientMappingPlugin_22", "epm-eb-formplugin");
    }
    private static String orgViewNumber() {
        return ResManager.loadKDString("组织视图编码", "ControlWarningRecipientMappingPlugin_23", "epm-eb-formplugin");
    }
    private static String orgName() {
        return ResManager.loadKDString("组织名称", "ControlWarningRecipientMappingPlugin_24", "epm-eb-formplugin");
    }
    private static String orgNumber() {
        return ResManager.loadKDString("组织编码*", "ControlWarningRecipientMappingPlugin_25", "epm-eb-formplugin");
    }
    private static String personName(){
        return ResManager.loadKDString("人员名称", "ControlWarningRecipientMappingPlugin_26", "epm-eb-formplugin");
    }
    private static String personNumber(){
        return ResManager.loadKDString("人员工号*（可多选用逗号分隔）", "ControlWarningRecipientMappingPlugin_27", "epm-eb-formplugin");
    }
    private static String status(){
        return ResManager.loadKDString("状态", "ControlWarningRecipientMappingPlugin_28", "epm-eb-formplugin");
    }
    /**
     * Column order of the sheet: createRow(Row, int, CellStyle) emits values in this same order,
     * and getExportTemp's dropdown ranges hard-code column 0 for org type and column 7 for status.
     * The strings are resolved once, when the class is initialized.
     */
    private static final String[] titles = new String[]{orgType(), orgViewName(), orgViewNumber(), orgName(), orgNumber(),personName(), personNumber(), status()};

    @Override
    public void initialize() {
        super.initialize();
        this.getView().addCustomControls(new String[]{"model"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the org field and the org view field are routed to beforeF7Select, which narrows
        // what each picker offers.
        this.addF7SelectListener(this, ORG, BG_ORG_VIEW);
        // Clicks and toolbar item clicks all end up in itemClick, which dispatches on the keys
        // import, export and viewbailorg.
        this.addClickListeners(IMPORT, EXPORT, "viewbailorg");
        this.addItemClickListeners("advcontoolbarap1");
        this.addItemClickListeners("toolbarap", "viewbailorg");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Caches the default view first, so a row added later in afterAddRow can prefill it.
        this.setBgOrgViewCache();
        // Only header org type "2" lets users edit each row's org type item; any other value locks
        // it.
        if ("2".equals(this.getModel().getValue(ORG_TYPE))) {
            this.enableOrgItem(true);
        } else {
            this.enableOrgItem(false);
        }
    }

    /**
     * For a model where CommonUtils.isBgmdModel holds, the view is the one the selected business
     * model maps to the Entity dimension; otherwise it is the model's default view on Entity.
     * Either way the id is stored as a string and relies on getModelId, so the model field must
     * already hold a value.
     */
    private void setBgOrgViewCache() {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        if (CommonUtils.isBgmdModel(this.getModelId())) {
            Long businessmodel = this.getPageF7Id("businessmodel");
            Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(businessmodel, SysDimensionEnum.Entity.getNumber());
            this.getPageCache().put(CACHE_BG_ORG_VIEW, String.valueOf(viewId));
        } else {
            Long defaultViewIdOnDim = modelCacheHelper.getDefaultViewIdOnDim(SysDimensionEnum.Entity.getNumber());
            this.getPageCache().put(CACHE_BG_ORG_VIEW, IDUtils.toString(defaultViewIdOnDim));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id arrives as the custom parameter KEY_MODEL_ID and is used only if it is
        // non-null and an epm_model record with that id exists; otherwise the user gets a tip to
        // choose a model system first.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (IDUtils.isNotNull(modelId) && QueryServiceHelper.exists("epm_model", modelId)) {
            this.getModel().setValue("model", modelId);
            if (CommonUtils.isBgmdModel(modelId)) {
                // The business model comes from the caller's KEY_BUSMODEL_ID parameter for this
                // model kind, while the branch below looks up the eb_businessmodel tied to the
                // model instead.
                Object businessModelId = this.getView().getFormShowParameter().getCustomParam("KEY_BUSMODEL_ID");
                this.getModel().setValue("businessmodel", IDUtils.toLong(businessModelId));
            } else if (CommonUtils.isBgModel(modelId)) {
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_businessmodel", "id", QFBuilder.newQFilter().add("model.id", "=", modelId).toArray());
                this.getModel().setValue("businessmodel", dynamicObject.getLong("id"));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "ControlWarningRecipientMappingPlugin_14", "epm-eb-formplugin"));
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);

        // Part one of the org type switch protocol. With rows present and the flag not "1", the
        // user must confirm, and the old value is packed into the callback id after "&" so it can
        // be restored. The change is not cancelled here; the confirm result is handled later in
        // confirmCallBack.
        String name = e.getProperty().getName();
        if (ORG_TYPE.equals(name)) {
            if(this.getModel().getEntryRowCount("entryentity")>0 && !"1".equals(this.getPageCache().get("noCheckOrgType"))){
                String callId="switchOrgType&" + e.getChangeSet()[0].getOldValue();
                this.getPageCache().remove("noCheckOrgType");
                this.getView().showConfirm(ResManager.loadKDString("切换组织类型会清除组织与人员映射数据，是否继续?", "ControlWarningRecipientMappingPlugin_18", "epm-eb-formplugin",new Object[0]),MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callId,ControlWarningRecipientMappingPlugin.this));
            }else{
                // Flag "2" tells propertyChanged to apply the new type's view visibility. The
                // cancel path lands here too, because it sets "1" before reverting, which turns
                // the revert into a plain change without a second prompt.
                this.getPageCache().put("noCheckOrgType", "2");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        switch (name) {
            case ORG_TYPE:
                // Visibility is applied when the flag is absent (the change went through the
                // confirm prompt) or "2", and the flag is then dropped so the next switch starts
                // fresh.
                if(this.getPageCache().get("noCheckOrgType")==null || "2".equals(this.getPageCache().get("noCheckOrgType"))){
                    Object newValue = e.getChangeSet()[0].getNewValue();
                    // Header types "0" and "2" show the org view column, and "1" hides it.
                    if ("0".equals(newValue)) {
                        this.getView().setVisible(true, BG_ORG_VIEW);
                    } else if ("1".equals(newValue)) {
                        this.getView().setVisible(false, BG_ORG_VIEW);
                    } else if ("2".equals(newValue)) {
                        this.getView().setVisible(true, BG_ORG_VIEW);
                    }
                    this.getPageCache().remove("noCheckOrgType");
                }
                break;
            case ORG_TYPE_ITEM:
                // A row's view stays editable only while its type item is the Entity member tree;
                // switching that row to an admin org also clears its view.
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                this.getView().setEnable(EPM_ENTITY_MEMBER_TREE.equals(e.getChangeSet()[0].getNewValue()), rowIndex, BG_ORG_VIEW);
                if( BOS_ADMIN_ORG.equals(e.getChangeSet()[0].getNewValue()) ){
                    this.getModel().setValue(BG_ORG_VIEW, null, e.getChangeSet()[0].getRowIndex());
                }
                break;
            case BG_ORG_VIEW:
                // A new view invalidates the row's org, which was picked under the old view, so
                // the org is cleared. Together with the case above, switching a row to admin org
                // clears view and then org whenever these change events fire.
                this.getModel().setValue(ORG, null, e.getChangeSet()[0].getRowIndex());
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        switch (actionId) {
            case IMPORT: {
                // Only the import dialog's close is handled; its return data is the parsed mapping
                // list, and a null result (closed without importing) leaves the grid unchanged.
                List<ControlWarningRecipientMappingPojo> mapObjList = (List<ControlWarningRecipientMappingPojo>) e.getReturnData();
                if (mapObjList != null) {
                    refreshDataEntity(mapObjList);
                }
                break;
            }
            default:
                break;
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Confirm result of an org type switch: Yes deletes every grid row, and Cancel restores
        // the old header value taken from the text after "&" in the callback id.
        if(messageBoxClosedEvent.getCallBackId().startsWith("switchOrgType")){
            //切换组织类型确认
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                //确认
                this.getModel().deleteEntryData("entryentity");
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                //取消
                String oldType = messageBoxClosedEvent.getCallBackId().split("&")[1];
                // Setting "1" before restoring the value keeps beforePropertyChanged from asking
                // again for the revert.
                this.getPageCache().put("noCheckOrgType", "1");
                this.getModel().setValue(ORG_TYPE, oldType);
            }
        }
    }


    /**
     * 控制分录中组织类型与组织视图字段是否可编辑
     */
    private void enableOrgItem(Boolean enbale) {
        // Sets every row's org type item to the given editability, while the row's view is
        // editable only where that row's type item is the Entity member tree, whatever the flag.
        for (int i = 0; i < this.getModel().getEntryRowCount("entryentity"); i++) {
            this.getView().setEnable(enbale, i, ORG_TYPE_ITEM);
            this.getView().setEnable(EPM_ENTITY_MEMBER_TREE.equals(this.getModel().getEntryRowEntity("entryentity", i).getString(ORG_TYPE_ITEM)), i, BG_ORG_VIEW);
        }
    }

    private void exportExcel() {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        // Empty grid: show a tip and build no workbook.
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        if (rowCount == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("接收人映射无数据可导出", "ControlWarningRecipientMappingPlugin_3", "epm-eb-formplugin"));
            return;
        }
        EntryGrid entryGrid = this.getControl("entryentity");
        // Selected rows are exported if any exist, otherwise every row; data rows start at sheet
        // row 2, under the merged title in row 0 and the headers in row 1.
        int[] selectRows = entryGrid.getSelectRows();
        try {
            Workbook workbook = getExportTemp();
            CellStyle cellStyle = POIUtils.get().getTextCellStyle(workbook);
            Sheet sheet = workbook.getSheetAt(0);
            if (selectRows != null && selectRows.length > 0) {
                this.createRows(selectRows, sheet, cellStyle);
            } else {
                this.createRows(rowCount, sheet, cellStyle);
            }

            // The workbook is serialized into memory and handed to the temp file cache, which
            // returns a URL the client then downloads. The file name carries the current date as
            // yyyyMMdd.
            outStream = new ByteArrayOutputStream();
            workbook.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            String fileName = ResManager.loadResFormat("接收人映射清单_%1", "ControlWarningRecipientMappingPlugin_4", "epm-eb-formplugin", DateFormatUtils.format(new Date(), "yyyyMMdd"));
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, 10000);
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        } catch (IOException ioe) {
            // An I/O failure gets the download-failure tip, and any other failure a tip carrying
            // the request trace id so the log entry can be found.
            log.error(ioe);
            this.getView().showTipNotification(
                    ResManager.loadKDString("模板下载发生异常, 请联系管理员。",
                            "CentralizedFileServiceImpl_57",
                            "epm-eb-business",
                            new Object[0]));
        } catch (Exception ex) {
            log.error(ex);
            this.getView()
                    .showTipNotification(
                            ResManager.loadResFormat(
                                    "发生异常，请联系管理员查看日志[%1]。",
                                    "DataModelImportDetail_01",
                                    "epm-eb-formplugin", RequestContext.get().getTraceId()));
        } finally {
            // Both in-memory streams are closed whichever path was taken; a close failure is only
            // logged.
            try {
                if (outStream != null) {
                    outStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException ioe) {
                log.error(ioe);
            }
        }
    }

    /**
     * Selected grid rows are written to consecutive sheet rows whatever their grid index, e.g.
     * selection [3, 7] fills sheet rows 2 and 3.
     */
    private void createRows(int[] selectRows, Sheet sheet, CellStyle cellStyle) {
        int startRow = 2;
        for (int selectRow : selectRows) {
            Row row = sheet.createRow(startRow++);
            this.createRow(row, selectRow, cellStyle);
        }
    }

    /**
     * Builds one sheet row from a grid row in titles order: type label, view name and number, org
     * name and number, person names, person numbers, status label.
     */
    private void createRow(Row row, int selectRow, CellStyle cellStyle) {
        DynamicObject entryData = this.getModel().getEntryRowEntity("entryentity", selectRow);
        String orgName = "";
        String orgNumber = "";
        // Any type item other than the Entity member tree, null included, is exported as an
        // administrative org.
        String orgType = EPM_ENTITY_MEMBER_TREE.equals(entryData.getString(ORG_TYPE_ITEM)) ? ResManager.loadKDString("预算组织", "ControlWarningRecipientMappingPlugin_15", "epm-eb-formplugin")
                : ResManager.loadKDString("行政组织", "ControlWarningRecipientMappingPlugin_16", "epm-eb-formplugin");
        DynamicObject org = entryData.getDynamicObject("org");
        if (org != null) {
            orgName = org.getString("name");
            orgNumber = org.getString("number");
        }

        List<String> personNames = new ArrayList(16);
        List<String> personNumbers = new ArrayList(16);
        // Person is a multi-value field; each entry's fbasedataid holds the person, and entries
        // with no person are skipped. Names and numbers are collected in the same pass, so the nth
        // name matches the nth number once joined with commas.
        DynamicObjectCollection person = entryData.getDynamicObjectCollection(PERSON);
        if (person != null && !person.isEmpty()) {
            Iterator itr = person.iterator();

            while (itr.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject) itr.next();
                DynamicObject basedata = dynamicObject.getDynamicObject("fbasedataid");
                if (basedata != null) {
                    personNames.add(basedata.getString("name"));
                    personNumbers.add(basedata.getString("number"));
                }
            }
        }
        String statusStr;
        boolean status = entryData.getBoolean("status");
        if (status) {
            statusStr = ResManager.loadKDString("启用", "ControlWarningRecipientMappingPlugin_6", "epm-eb-formplugin");
        } else {
            statusStr = ResManager.loadKDString("禁用", "ControlWarningRecipientMappingPlugin_7", "epm-eb-formplugin");
        }

        String personNamesStr = StringUtils.join(personNames, ",");
        String personNumberStr = StringUtils.join(personNumbers, ",");

        // Joined lists are cut to the xlsx cell text limit (32767 characters) so an oversized list
        // cannot make the cell value invalid.
        int maxTextLength = SpreadsheetVersion.EXCEL2007.getMaxTextLength();
        personNamesStr = BgControlUtils.subCellString(personNamesStr, maxTextLength);
        personNumberStr = BgControlUtils.subCellString(personNumberStr, maxTextLength);

        // An entry without org leaves both org cells as empty strings, not blanks.
        this.createRow(row, cellStyle,
                orgType, entryData.getString(BG_ORG_VIEW + ".name"), entryData.getString(BG_ORG_VIEW + ".number"), orgName, orgNumber, personNamesStr, personNumberStr, statusStr);
    }

    /**
     * Writes the values into cells from column 0 onward, each with the same style, so the number
     * of values sets the number of cells.
     */
    private void createRow(Row row, CellStyle style, String... cellValues) {
        int curColIndex = 0;

        for (String value : cellValues) {
            Cell c = row.createCell(curColIndex++);
            c.setCellStyle(style);
            c.setCellValue(value);
        }

    }

    /**
     * Whole-grid export: grid row i goes to sheet row i + 2.
     */
    private void createRows(int rowCount, Sheet sheet, CellStyle cellStyle) {
        for (int i = 0; i < rowCount; ++i) {
            Row row = sheet.createRow(i + 2);
            this.createRow(row, i, cellStyle);
        }

    }

    /**
     * Merges imported mappings into the grid. Each existing row with an org takes the first
     * remaining pojo with the same org id, gets its status and (only if the pojo has any) its
     * persons, and that pojo is removed so it is not appended later. Pojos left over become new
     * rows. Example: grid orgs A and B, import A and C: row A is updated, B is untouched and C is
     * appended.
     */
    private void refreshDataEntity(List<ControlWarningRecipientMappingPojo> mapObjList) {
        this.getModel().beginInit();
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                // Breaking out of this label skips the rest of the current row when no pojo
                // matches its org.
                label:
                {
                    DynamicObject row = ((DynamicObject) entryEntity.get(i));
                    DynamicObject org = row.getDynamicObject(ORG);
                    if (org != null) {
                        Iterator<ControlWarningRecipientMappingPojo> ite = mapObjList.iterator();
                        ControlWarningRecipientMappingPojo obj;
                        do {
                            if (!ite.hasNext()) {
                                break label;
                            }
                            obj = (ControlWarningRecipientMappingPojo) ite.next();
                        } while (!obj.getOrg().equals(org.getLong("id")));

                        if (CollectionUtils.isNotEmpty(obj.getPersons())) {
                            Long[] personIds = (Long[]) obj.getPersons().toArray(new Long[0]);
                            dataModel.setValue(PERSON, personIds, i);
                        }
                        dataModel.setValue(STATUS, obj.getStatus(), i);
                        // Each pojo is consumed at most once, so a second imported entry for the
                        // same org ends up as an extra new row.
                        ite.remove();
                    }
                }
            }
        }
        for (ControlWarningRecipientMappingPojo obj : mapObjList) {
            int newRowIndex = this.getModel().createNewEntryRow("entryentity");

            // Type item, then view, then org: a view change handled in propertyChanged clears the
            // row's org, so the org is set last.
            dataModel.setValue(ORG_TYPE_ITEM, obj.getOrgTypeItem(), newRowIndex);
            dataModel.setValue(BG_ORG_VIEW, obj.getBgOrgView(), newRowIndex);
            dataModel.setValue(ORG, obj.getOrg(), newRowIndex);

            if (CollectionUtils.isNotEmpty(obj.getPersons())) {
                Long[] personIds = (Long[]) obj.getPersons().toArray(new Long[0]);
                dataModel.setValue(PERSON, personIds, newRowIndex);
            }
            dataModel.setValue(STATUS, obj.getStatus(), newRowIndex);
        }

        // After the bulk change ends, the grid is redrawn and the org type item and view
        // editability are applied again to every row, new rows included.
        this.getModel().endInit();
        this.getView().updateView("entryentity");
        if ("2".equals(this.getModel().getValue(ORG_TYPE))) {
            this.enableOrgItem(true);
        } else {
            this.enableOrgItem(false);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only basedata pickers are handled; the type item is read from the current row, and an
        // org pick on an admin-org row gets no extra setup here.
        if (e.getSource() instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
            String key = basedataEdit.getKey();
            String formId = this.getModel().getValue(ORG_TYPE_ITEM).toString();
            if (ORG.equals(key) && EPM_ENTITY_MEMBER_TREE.equals(formId)) {
                Long modelId = this.getModelId();
                // Single-select member picker on the model's Entity dimension, limited to members
                // the user may read, with the current org preselected.
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                        NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
                if (CommonUtils.isBgmdModel(this.getModelId())) {
                    f7Param.setBusModelId(getPageF7Id("businessmodel"));
                }
                Set<Long> selectIds = new HashSet(16);

                EntryGrid entryEntity = (EntryGrid) this.getView().getControl("entryentity");
                int[] selectRows = entryEntity.getSelectRows();
                // The first selected grid row must already have a view; otherwise the exception
                // aborts opening the picker and shows the message.
                if (this.getModel().getValue(BG_ORG_VIEW, selectRows[0]) == null) {
                    throw new KDBizException(ResManager.loadKDString("请先选择视图", "ControlWarningRecipientMappingPlugin_19", "epm-eb-formplugin"));
                }
                DynamicObject view = (DynamicObject) this.getModel().getValue(BG_ORG_VIEW);
                if (view != null) {
                    f7Param.setViewId(view.getLong("id"));
                }
                DynamicObject org = (DynamicObject) this.getModel().getValue(ORG, selectRows[0]);
                if (org != null) {
                    selectIds.add(org.getLong("id"));
                }
                f7Param.setVerifyPermission(true);
                f7Param.setPermType(DimMembPermType.READ);
                f7Param.setSelectIds(selectIds);
                NewF7Utils.openF7(e, f7Param);

            } else if (BG_ORG_VIEW.equals(key)) {
                // For a model where isBgmdModel holds, the view picker is limited to the Entity
                // group views of the selected business model; if that list is missing or empty, no
                // filter is added.
                if (CommonUtils.isBgmdModel(this.getModelId())) {
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
                    Long businessmodel = getPageF7Id("businessmodel");
                    Map<String, List<Long>> viewGroupViewsByBusModel = modelCacheHelper.getViewGroupViewsByBusModel(businessmodel);
                    if (viewGroupViewsByBusModel.containsKey("Entity")) {
                        if (!viewGroupViewsByBusModel.get("Entity").isEmpty()) {
                            e.getCustomQFilters().add(new QFilter("id", "in", viewGroupViewsByBusModel.get("Entity")));
                        }
                    }
                } else {
                    // Other models offer the model's own Entity-dimension views whose usage is
                    // "0".
                    e.getCustomQFilters().add(
                            new QFilter("model", "=", this.getModelId())
                                    .and(new QFilter("dimension.number", "=", "Entity"))
                                    .and("usage", "=", "0"));
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key=evt.getItemKey();
        switch (key) {
            case IMPORT:
                openImportPage();
                break;
            case EXPORT:
                exportExcel();
                break;
            // Opens eb_bailorg_modify in a new main tab, passing the current model id.
            case "viewbailorg":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("eb_bailorg_modify");
                showParameter.setCustomParam("model", this.getModelId());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the shared epm_import form as a modal dialog with the recipient-mapping import plugin
     * attached. It passes the model, business model and header org type, and registers the IMPORT
     * close callback that feeds closedCallBack.
     */
    private void openImportPage() {
        Map<String, Object> openParameter = new HashMap(16);
        openParameter.put("formId", "epm_import");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("businessmodel", this.getPageF7Id("businessmodel"));
        showParameter.setCustomParam(ORG_TYPE, this.getModel().getValue(ORG_TYPE));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.control.budgetwarnning.ControlWarningRecipientMappingImportPlugin");
        showParameter.setCloseCallBack(new CloseCallBack(this, IMPORT));
        showParameter.setCaption(ResManager.loadKDString("接收人映射导入", "ControlWarningRecipientMappingPlugin_5", "epm-eb-formplugin"));
        this.getView().showForm(showParameter);
    }

    /**
     * Returns 0L when nothing is cached, so the first row's view then gets id 0.
     */
    private Long getBgOrgViewCache() {
        Long bgOrgView = 0L;
        String cache = getPageCache().get(CACHE_BG_ORG_VIEW);
        if (StringUtils.isNotEmpty(cache)) {
            bgOrgView = IDUtils.toLong(cache);
        }
        return bgOrgView;
    }

    /**
     * Reads the header model field, so the result is 0L until afterCreateNewData (or loaded data)
     * has set a model.
     */
    @Override
    public Long getModelId() {
        Long modelId = 0L;
        DynamicObject model = this.getSelModel();
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    protected DynamicObject getSelModel() {
        return (DynamicObject) getModel().getValue("model");
    }

    /**
     * Only save is checked. A failed validate cancels the operation, yet the number rule check
     * still runs after it and throws its message as a business exception if it reports a problem.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("save".equals(operate.getOperateKey())) {
            if (!this.validate()) {
                args.setCancel(true);
            }
            String tips = NumberCheckUtils.checkNumberRule(this.getModel().getValue("number").toString());
            if(StringUtils.isNotEmpty(tips)){
                throw new KDBizException(tips);
            }
        }
    }

    /**
     * Header checks run only when the number is non-null. A number made up only of CJK characters
     * is rejected ("预警" fails, "预警1" passes, because matches needs the whole string). A blank
     * number or empty name is rejected too. Row checks run only after the header passes.
     */
    private boolean validate() {
        boolean result = true;
        IDataModel model = this.getModel();
        Object value = model.getValue("number");
        Object name = model.getValue("name");
        if (Objects.nonNull(value)) {
            if (value.toString().matches("[\\u4e00-\\u9fa5]+")) {
                result = false;
                this.getView().showTipNotification(ResManager.loadKDString("编码不能输入中文", "ControlWarningRecipientMappingPlugin_0", "epm-eb-formplugin"));
            } else if (StringUtils.isEmpty(value.toString().trim()) || StringUtils.isEmpty(name.toString())) {
                result = false;
                this.getView().showTipNotification(ResManager.loadKDString("编码或名称不能仅输入空格", "ControlWarningRecipientMappingPlugin_1", "epm-eb-formplugin"));
            }
        }
        if (result) {
            DynamicObject org = null;
            String orgNumber = null;
            DynamicObjectCollection person = null;
            DynamicObjectCollection entrys = model.getEntryEntity("entryentity");
            Map<String, Integer> orgNumberMap = new HashMap(entrys.size());
            boolean rowAllSel = false;
            if (entrys.size() > 0) {
                int in = entrys.size();
                for (int i = 0; i < in; i++) {
                    DynamicObject entry = (DynamicObject) entrys.get(i);
                    // Rows are checked in order and the first failure ends validation with a
                    // 1-based row number. A member-tree row needs a view, and every row needs an
                    // org and at least one person.
                    if (EPM_ENTITY_MEMBER_TREE.equals(entry.getString("orgtypeitem")) && entry.get("bgorgview") == null) {
                        result = false;
                        this.getView().showTipNotification(ResManager.loadResFormat("请选择第%1行的组织视图", "ControlWarningRecipientMappingPlugin_20", "epm-eb-formplugin", i + 1));
                        return result;
                    }

                    org = entry.getDynamicObject(ORG);
                    person = entry.getDynamicObjectCollection(PERSON);
                    rowAllSel = org != null && person != null && !person.isEmpty();
                    if (!rowAllSel) {
                        result = false;
                        this.getView().showTipNotification(ResManager.loadResFormat("请同时选择第%1行的组织和人员", "ControlWarningRecipientMappingPlugin_13", "epm-eb-formplugin", i + 1));
                        return result;
                    }

                    if (org != null) {
                        orgNumber = org.getString("number");
                        // Duplicates are found by org number, and the map keeps the first row
                        // index seen, e.g. rows 1 and 3 with the same org give a message naming
                        // row 3 and row 1.
                        if (orgNumberMap.containsKey(orgNumber)) {
                            int rowIndex = orgNumberMap.get(orgNumber);
                            result = false;
                            String msg = ResManager.loadResFormat("第%1行与第%2行的组织重复", "ControlWarningRecipientMappingPlugin_2", "epm-eb-formplugin", i + 1, rowIndex + 1);
                            this.getView().showTipNotification(msg);
                            return result;
                        }

                        orgNumberMap.put(orgNumber, i);
                    }
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Seeds a newly added row's defaults; only the first of the added row entities is handled.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        int row = e.getRowDataEntities()[0].getRowIndex();
        // First row: the cached view is set, then the type item follows the header type, admin org
        // unless the header is "0" or "2". If that change reaches propertyChanged, an admin-org
        // row has the view cleared again.
        if (row == 0) {
            this.getModel().setValue(BG_ORG_VIEW, this.getBgOrgViewCache(), row);
            if (!"0".equals(this.getModel().getValue(ORG_TYPE)) && !"2".equals(this.getModel().getValue(ORG_TYPE))) {
                this.getModel().setValue(ORG_TYPE_ITEM, BOS_ADMIN_ORG, row);
            } else {
                this.getModel().setValue(ORG_TYPE_ITEM, EPM_ENTITY_MEMBER_TREE, row);
            }
        } else {
            // Later rows copy the previous row's type item and view, so a run of new rows keeps
            // one setup.
            if (this.getModel().getEntryRowEntity("entryentity", row - 1).get(ORG_TYPE_ITEM) != null) {
                this.getModel().setValue(ORG_TYPE_ITEM, this.getModel().getEntryRowEntity("entryentity", row - 1).getString(ORG_TYPE_ITEM), row);
            }

            if (this.getModel().getEntryRowEntity("entryentity", row - 1).get(BG_ORG_VIEW) != null) {
                this.getModel().setValue(BG_ORG_VIEW, this.getModel().getEntryRowEntity("entryentity", row - 1).getDynamicObject(BG_ORG_VIEW), row);
            }
        }

        // As in enableOrgItem, the type item is editable only under header org type "2".
        getView().setEnable("2".equals(this.getModel().getValue(ORG_TYPE)), row, ORG_TYPE_ITEM);
    }

    public boolean triggerPropChange() {
        return true;
    }

    /**
     * Builds the empty template shared by export: one sheet whose row 0 holds a 20-point centered
     * title merged across all title columns, and whose row 1 holds the headers. Column widths are
     * 5000, in units of 1/256 of a character. Header cells get input tips, and the type and status
     * columns get dropdown lists covering sheet rows 2 to 100000.
     */
    protected static Workbook getExportTemp() {
        XSSFWorkbook workbook = new XSSFWorkbook();
        workbook.createSheet("Sheet1");
        Sheet sheet1 = workbook.getSheetAt(0);
        CellStyle cellStyle = POIUtils.get().getTextCellStyle(workbook);
        Row rowHead = sheet1.createRow(0);
        Cell cell = rowHead.createCell(0);
        CellRangeAddress region = new CellRangeAddress(0, 0, 0, titles.length - 1);
        sheet1.addMergedRegion(region);
        cell.setCellValue(ResManager.loadKDString("接收人映射", "ControlWarningRecipientMappingPlugin_29", "epm-eb-formplugin"));
        CellStyle title1 = workbook.createCellStyle();
        title1.setAlignment(HorizontalAlignment.CENTER);
        title1.setVerticalAlignment(VerticalAlignment.CENTER);
        XSSFFont font = workbook.createFont();
        font.setFontHeightInPoints((short) 20);
        title1.setFont(font);
        cell.setCellStyle(title1);
        Row row = sheet1.createRow(1);

        for (int i = 0; i < titles.length; ++i) {
            sheet1.setColumnWidth(i, 5000);
            String title = titles[i];
            Cell titleCell = row.createCell(i, CellType.STRING);
            titleCell.setCellStyle(cellStyle);
            // Header matching compares localized strings, so each branch depends on titles holding
            // the same texts these helpers return.
            if (orgType().equals(title)) {
                FileImportUtils fileImportUtils = FileImportUtils.getInstance();
                fileImportUtils.setCellTips(titleCell,  ResManager.loadKDString("组织类型必填", "ControlWarningRecipientMappingPlugin_30", "epm-eb-formplugin"));

                DataValidationHelper validationHelper = sheet1.getDataValidationHelper();
                DataValidationConstraint contraint = validationHelper.createExplicitListConstraint(new String[]{ResManager.loadKDString("预算组织", "ControlWarningRecipientMappingPlugin_15", "epm-eb-formplugin"), ResManager.loadKDString("行政组织", "ControlWarningRecipientMappingPlugin_16", "epm-eb-formplugin")});
                // Dropdown for column 0 (org type), offering the budget org and administrative org
                // labels that createRow writes.
                CellRangeAddressList addressList = new CellRangeAddressList(2, 100000, 0, 0);
                DataValidation validation = validationHelper.createValidation(contraint, addressList);
                sheet1.addValidationData(validation);

            } else if (orgViewName().equals(title)) {
                FileImportUtils.getInstance().setCellTips(titleCell, ResManager.loadKDString("如果组织类型为预算组织时，组织视图名称必填", "ControlWarningRecipientMappingPlugin_31", "epm-eb-formplugin"));

            } else if (orgViewNumber().equals(title)) {
                FileImportUtils.getInstance().setCellTips(titleCell, ResManager.loadKDString("如果组织类型为预算组织时，组织视图编码必填", "ControlWarningRecipientMappingPlugin_32", "epm-eb-formplugin"));
            } else if (orgName().equals(title)) {
                FileImportUtils.getInstance().setCellTips(titleCell,ResManager.loadKDString("组织名称单选", "ControlWarningRecipientMappingPlugin_33", "epm-eb-formplugin"));
            } else if (orgNumber().equals(title)) {
                FileImportUtils.getInstance().setCellTips(titleCell, ResManager.loadKDString("必填项，组织编码单选", "ControlWarningRecipientMappingPlugin_34", "epm-eb-formplugin"));
            } else if (personName().equals(title)) {
                FileImportUtils.getInstance().setCellTips(titleCell, ResManager.loadKDString("人员名称多选，以英文逗号,分隔", "ControlWarningRecipientMappingPlugin_35", "epm-eb-formplugin"));
            } else if (personNumber().equals(title)) {
                FileImportUtils.getInstance().setCellTips(titleCell, ResManager.loadKDString("必填项，人员工号多选，以英文逗号,分隔", "ControlWarningRecipientMappingPlugin_36", "epm-eb-formplugin"));
            } else if (status().equals(title)) {
                DataValidationHelper validationHelper = sheet1.getDataValidationHelper();
                DataValidationConstraint contraint = validationHelper.createExplicitListConstraint(new String[]{ResManager.loadKDString("启用", "ControlWarningRecipientMappingPlugin_6", "epm-eb-formplugin"),
                        ResManager.loadKDString("禁用", "ControlWarningRecipientMappingPlugin_7", "epm-eb-formplugin")
                });
                // Column 7 is the status column by titles order; the enabled/disabled labels match
                // what createRow writes.
                CellRangeAddressList addressList = new CellRangeAddressList(2, 100000, 7, 7);
                DataValidation validation = validationHelper.createValidation(contraint, addressList);
                sheet1.addValidationData(validation);
            }

            titleCell.setCellValue(title);
        }

        return workbook;
    }



}
