/*
 * Imports one worksheet of report data into a budget template's spread model and saves it. execute
 * calls beforeImport, which checks the sheet header, the template, the single or batch context,
 * report status, page dimensions and cell locks, and along the way builds the template model, the
 * report plugin and the spread manager. doImport then sets report status, writes the sheet's
 * values into either the fixed-layout multi-area manager or the dynamic spread manager, and saves
 * through the plugin; afterImport always writes the sheet to the error workbook. The sheet is read
 * only through getCellValue: row 0 holds header values, column 2 from row 1 down holds page
 * members, and column 0 holds the area position tags used by floating templates. Problems are
 * recorded in the base manager's error manager rather than thrown, and later steps stop when a
 * sheet error exists, so the call order inside beforeImport matters.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.task.util.DateCheckUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.command.ExportHelper;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import kd.epm.eb.formplugin.report.excel.entity.ReportImportDataFloatArea;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.formplugin.reportscheme.helper.EntityDimPermHelper;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.NoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.PageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RealNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixDataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixMetricCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixPageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixRollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.RealFixNoLeafCellLockController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.AutoFloatHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ImportSheetManager {
    private static final Log log = LogFactory.getLog(ImportSheetManager.class);
    /**
     * Supplies the model, period, version, data type, entity view, import type, form view and
     * error manager. It stays null when the two-argument constructor is used, and then only the
     * cell readers work.
     */
    private ImportBaseManager importBaseManager;
    /**
     * Set by initImportReportDataModel and then replaced in initReportPlugin by a model that
     * carries the sheet's page members as defaults. Every check after the legality check reads it,
     * so it must be built first.
     */
    private ITemplateModel currentTemplateModel;
    /**
     * Report processor created in initSpreadManager, either POIFixReportProcess or
     * POIDynamicReportProcess. It owns the spread container and performs the final save in
     * saveReportData.
     */
    private AbstractReportPlugin abstractReportPlugin;
    /**
     * Spread manager taken from the plugin. It stays null if creating the plugin failed with a
     * business exception; beforeImport detects that case through the sheet error check before any
     * code reads this field.
     */
    private IEbSpreadManager currentEbSpreadManager;
    /**
     * Maps page dimension number to member number as read from the sheet, in sorted page dimension
     * order. Values can be null when a cell is blank or a default member cannot be found, but the
     * key is still present.
     */
    private Map<String, String> pageDimMemberMap;
    /**
     * Entity whose report is checked. It starts as the base manager's current entity, and
     * setCurrentReportEntityId replaces it with the viewpoint entity or the page entity taken from
     * the sheet.
     */
    private Long currentEntityId;

    /**
     * Used only by afterImport to label this sheet in the error workbook.
     */
    private String fileName;
    /**
     * Used together with the workbook index as the key under which every sheet-level and
     * cell-level error of this sheet is recorded and later looked up.
     */
    private String sheetName;
    //按行存储的excel单元格数据
    private List<List<ImportCell>> tableData;
    //支持校验的特殊字符
    private static final Set<String> specialCharacters = Sets.newHashSet("--","-","/","——");
    //记录各种锁定控制器的锁定的单元格信息
    private Map<ISpreadLockControl, Map<Integer, Set<Integer>>> lockCellsMap = new HashMap<>(16);
    //页面维和视图维中的成员是否为非明细成员
    private boolean pageAndViewMemIsNoleaf = false;
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * 获得指定excel单元格数据，左上角为0，0
     * @param rowIndex
     * @param colIndex
     * @return
     */
    public String getCellValue(int rowIndex,int colIndex) {
        // Every miss returns an empty string, so callers never get null: no table, a row or column
        // past the data, an empty row list, or an empty value. Only the upper bounds are checked,
        // so indexes must not be negative. Example: with three rows, getCellValue(5, 0) returns an
        // empty string.
        if(CollectionUtils.isEmpty(tableData)) {
            return "";
        }
        if(rowIndex>=tableData.size()) {
            return "";
        }
        List<ImportCell> colList=tableData.get(rowIndex);
        if(CollectionUtils.isEmpty(colList)) {
            return "";
        }
        if(colIndex>=colList.size()) {
            return "";
        }
        ImportCell importCell=colList.get(colIndex);
        String result=importCell.getValue();
        if(StringUtils.isEmpty(result)) {
            return "";
        }
        return result;
    }



    /**
     * Copies the current entity id once. setCurrentReportEntityId may later overwrite this copy,
     * while the base manager keeps its own value, which initReportPlugin and doImport still read.
     */
    public ImportSheetManager(String sheetName,List<List<ImportCell>> tableData,ImportBaseManager importBaseManager) {
        this.sheetName = sheetName;
        this.tableData = tableData;
        this.importBaseManager = importBaseManager;
        this.currentEntityId=importBaseManager.getCurrentEntityId();
    }

    /**
     * Leaves importBaseManager null, so only the header readers and getCellValue can be used on an
     * instance built this way.
     */
    public ImportSheetManager(String sheetName,List<List<ImportCell>> tableData) {
        this.sheetName = sheetName;
        this.tableData = tableData;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /**
     * Returns the marker text in row 0, column 0, which checkTemplateLegal compares against the
     * marker value it expects.
     */
    public String getKingdeeStr() {
        return this.getCellValue(0, 0);
    }

    /**
     * 获得模板标识
     * @return
     */
    public String getTemplateNumber() {
        // Reads the template number from row 0, column 1. queryTemplateObj uses it to load the
        // template, and checkSingleImport compares it with the opened report's template.
        if(CollectionUtils.isEmpty(this.tableData)) {
            return "";
        }
        return this.getCellValue(0, 1);
    }

    /**
     * 获得单位
     * @return 单位
     */
    public String getDataUnit() {
        // Reads the data unit from row 0, column 3. Both the single and the batch checks compare
        // it with the report's unit, and checkDataIsDouble uses that unit as a power of ten.
        if(CollectionUtils.isEmpty(this.tableData)) {
            return "";
        }
        return this.getCellValue(0, 3);
    }

    /**
     * 是否设置了筛选
     * @return 是否设置了筛选
     */
    public boolean getIncludeFilter() {
        if(CollectionUtils.isEmpty(this.tableData)) {
            return Boolean.FALSE;
        }
        // Only the exact lowercase text true counts. Any other value, including TRUE, means no
        // filter was set when the sheet was exported.
        String cellValue = this.getCellValue(0, 5);
        if(StringUtils.isNotBlank(cellValue) && "true".equals(cellValue)){
            return Boolean.TRUE;
        }else{
            return Boolean.FALSE;
        }
    }

    /**
     * 查询模板信息
     */
    private DynamicObject queryTemplateObj() {
        // Looks the template up through the cache by model id plus the number read from the sheet.
        // Both checkTemplateLegal and initImportReportDataModel call it, so both see the same
        // template row.
        QFilter filter = new QFilter("model", "=", importBaseManager.getModelId());
        filter.and("number", "=", getTemplateNumber());
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,"
                +"isrelation,dimrelationinfo,dimrelationinfo2,data,spreadserial,isreadonly, varbaseforeb";
        return BusinessDataServiceHelper.loadSingleFromCache("eb_templateentity", selectFields,filter.toArray());
    }

    private boolean checkTemplateLegal() {
        // First gate: a blank marker, or one that does not start with the expected prefix, rejects
        // the sheet before any parameter or database lookup.
        if(StringUtils.isEmpty(getKingdeeStr()) || (getKingdeeStr()==null || !getKingdeeStr().startsWith("Kingdee"))) {
            String errorInfo=ResManager.loadKDString("非法的导入模板","BgmReportImportDataPlugin_08", "epm-eb-formplugin");
            this.importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return false;
        }
        // Model parameter BG018 decides which of the two marker values an exported sheet must
        // carry. A sheet exported under the other setting is rejected, because getPageDimMemberMap
        // reads the page member rows differently depending on this parameter.
        Boolean nopagemumber=(Boolean) ParamQueryServiceHelper.getBoolean(this.importBaseManager.getModelId(),ParamEnum.BG018);
        String flagKey=nopagemumber?"Kingdee_1":"Kingdee";
        if(!StringUtils.equals(flagKey, getKingdeeStr())) {
            String errorInfo=ResManager.loadKDString("导入模板格式与当前\"导出模板不含页面维\"参数关系不一致。"
                    ,"BgmReportImportDataPlugin_59", "epm-eb-formplugin");
            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return false;
        }
        // A template number in the sheet that matches no template of this model is a sheet error.
        DynamicObject templateDynamicObject=queryTemplateObj();
        if(templateDynamicObject==null) {
            String errorInfo=ResManager.loadKDString("导入模板中B2单元格的模板编码对应的模板不存在"
                    ,"BgmReportImportDataPlugin_09", "epm-eb-formplugin");
            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return false;
        }
        // Read-only templates never accept imported data, whatever the import type.
        boolean isreadonly = templateDynamicObject.getBoolean("isreadonly");
        if(isreadonly) {
            String errorInfo=ResManager.loadKDString("当前模板为只读模板，不允许导入数据。"
                    ,"BgmReportImportDataPlugin_54", "epm-eb-formplugin");
            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return false;
        }
        if(log.isInfoEnabled()) {
            log.info("beforeImport templateNumber:" + templateDynamicObject.getString("number")
                    + ";importType:" + this.importBaseManager.getImportDataTypeEnum().getDesc());
        }
        return true;
    }

    /**
     * 初始化导入需要的模型
     */
    private void initImportReportDataModel() {
        // Returns without building a model when no template is found. beforeImport only gets here
        // after checkTemplateLegal has found one.
        DynamicObject templateDynamicObject=queryTemplateObj();
        if(templateDynamicObject==null) {
            return;
        }
        // The template model is built against the current entity view, so entity members resolve
        // in that view for the rest of the import.
        IFormView iFormView=importBaseManager.getFormView();
        //建立模板
        currentTemplateModel= ExportHelper.buildTemplateModel(templateDynamicObject, iFormView.getPageCache(),importBaseManager.getCurrentEntityViewId());

        //设置单位
        if(StringUtils.isNotEmpty(importBaseManager.getCurrentDataUnit())) {
            // An explicit current data unit replaces the template's own unit. checkBatchImport
            // later compares the sheet's unit with this value, which may have been replaced here.
            currentTemplateModel.getTemplateBaseInfo().setDataunit(importBaseManager.getCurrentDataUnit());
        }

        // Fixed-layout templates carry their cell locks in the serialized spread JSON. Applying
        // them to the model here makes them part of the model before the lock controllers run.
        if(currentTemplateModel instanceof FixTemplateModel) {
            //如果是固定报表 设置锁定信息
            JSONObject spreadJson = DataAndJsonTranslator.fromSpreadJson(templateDynamicObject.getString("spreadserial"));
            List<Integer[]> lockedCells = DataAndJsonTranslator.getLockedCells(spreadJson);
            FixTemplateProcessHelper.applyLockedCells( lockedCells,currentTemplateModel);
        }
        //当前模板的默认页面维
        this.pageDimMemberMap = getPageDimMemberMap(currentTemplateModel);
    }

    private void initSpreadManager(){
        // A business exception becomes a sheet error and leaves currentEbSpreadManager unset.
        // beforeImport checks for sheet errors right after this call, so the null manager is never
        // used. Any other exception propagates to the caller.
        try {
            abstractReportPlugin = initReportPlugin(pageDimMemberMap, this.importBaseManager.getModelCacheHelper());
        } catch (Exception e) {
            log.error("import initSpreadManager exception.");
            log.error(e);
            if (e instanceof KDBizException) {
                String errorInfo = e.getMessage();
                this.importBaseManager.getImportErrorManager().addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return;
            } else {
                throw e;
            }
        }
        // Only reached when the plugin was created without error.
        currentEbSpreadManager = (IEbSpreadManager)abstractReportPlugin.getSpreadManager();
     }

    /**
     * Runs its checks only for IMPORT_SINGLE and returns true at once for batch import. The checks
     * run in order and stop at the first failure: template number, data unit, filter with
     * empty-cover import, submitted report, then the page members against the opened report. The
     * first four record a general error; the page member checks record a sheet error.
     */
    private boolean checkSingleImport() {
        //单张表导入，需要额外校验
        if (this.importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE) {
            //校验工作表里面填报的模板和当前报表的模板是否一致
            String currentTemplateNumber = this.importBaseManager.getCurrentTemplateNumber();
            String templateNumberFromSheet = getTemplateNumber();
            if (!StringUtils.equals(currentTemplateNumber, templateNumberFromSheet)) {
                String errorInfo = ResManager.loadKDString("请检查导入的预算模板编码是否与当前报表一致。"
                        , "BgmReportImportDataPlugin_10", "epm-eb-formplugin");
                this.importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                return false;
            }

            //校验单位是否和当前单位一致
            String currentDataUnit = this.importBaseManager.getCurrentDataUnit();
            String dataUnitFromSheet = getDataUnit();
            // The sheet's unit must equal the current report's unit. An empty sheet value gets its
            // own message, which asks for a new export.
            if (!StringUtils.equals(currentDataUnit, dataUnitFromSheet)) {
                String errorInfo = null;
                if (StringUtils.isEmpty(dataUnitFromSheet)) {
                    errorInfo = ResManager.loadResFormat("Excel模板中“%1”单元格设置的单位为空，请重新导出模板。"
                            , "BgmReportImportDataPlugin_011", "epm-eb-formplugin", "D1");
                } else {
                    errorInfo = ResManager.loadResFormat("Excel模板中“%1”单元格设置的单位与报表的单位不一致，请检查。"
                            , "BgmReportImportDataPlugin_010", "epm-eb-formplugin", "D1");
                }
                this.importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                return false;
            }
            //是否存在筛选，同时操作为清除
            boolean includeFilter = getIncludeFilter();
            // A sheet exported with a filter cannot be used with empty-cover import, which turns
            // every blank value cell it reads into a delete.
            if (includeFilter && importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                String errorInfo = ResManager.loadResFormat("设置了筛选维度信息的模板不支持空值覆盖，请选择非空值覆盖后重试。"
                        , "BgmReportImportDataPlugin_012", "epm-eb-formplugin", "D1");
                this.importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                return false;
            }

            //校验报表是否被提交
            if (checkCurrentRptStatus(this.importBaseManager.getCurrentReportProcessId())) {
                // checkCurrentRptStatus is true for a completed or underway report, so a single
                // import can only reach reports in other states.
                String errorInfo = ResManager.loadKDString("报表已提交，禁止导入。", "BgmReportImportDataPlugin_11",
                        "epm-eb-formplugin");
                this.importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                return false;
            }

            //校验当前excel里面页面维是否和当前打开报表一致
            Map<String, String> pageDimMemberMapFromSingle = null;
            // The opened report passes its page members as a Base64-serialized map in the
            // defaultPageDimMap custom parameter. When that parameter is absent, the page member
            // comparison is skipped.
            FormShowParameter formShowParameter = this.importBaseManager.getFormView().getFormShowParameter();
            Object defaultPageDimMap = formShowParameter.getCustomParam("defaultPageDimMap");
            // 反序列化当前报表的默认页面维
            if (defaultPageDimMap != null) {
                pageDimMemberMapFromSingle = (Map<String, String>) SerializationUtils.deSerializeFromBase64(defaultPageDimMap.toString());
            }

            if (pageDimMemberMapFromSingle != null) {
                Boolean nopagenumber = (Boolean) ParamQueryServiceHelper.getBoolean(this.importBaseManager.getModelId(), ParamEnum.BG018);
                // The dimension sets must match exactly. The message lists the dimensions the
                // opened report has and the sheet lacks. Example: report keys Entity, Account and
                // Project against sheet keys Entity and Account gives Project.
                if (pageDimMemberMapFromSingle.size() != pageDimMemberMap.size()
                        || !pageDimMemberMapFromSingle.keySet().equals(pageDimMemberMap.keySet())) {
                    Set<String> keySet = pageDimMemberMapFromSingle.keySet();
                    keySet.removeAll(pageDimMemberMap.keySet());
                    String errorInfo = ResManager.loadResFormat("导入模板中的页面维数量与当前报表不一致，差异维度%1，请检查。",
                            "BgmReportImportDataPlugin_60", "epm-eb-formplugin",String.join(",",keySet));
                    this.importBaseManager.getImportErrorManager().addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                    return false;
                }
                //如果是单独导入需要校验
                for (Map.Entry<String, String> entry : pageDimMemberMap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    String s = pageDimMemberMapFromSingle.get(key);
                    // With BG018 on, entity, version and data type are not compared, because
                    // getPageDimMemberMap took them from the page rather than from the sheet.
                    if (nopagenumber && StringUtils.equalsAny(key, SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber())) {
                        continue;
                    }
                    // Any other differing member number rejects the sheet. The message names the
                    // dimension, or falls back to its number when the model cache does not have
                    // it.
                    if (!StringUtils.equals(s, value)) {
                        Dimension dimension = this.importBaseManager.getModelCacheHelper().getDimension(key);
                        String errorInfo = ResManager.loadResFormat("请检查导入模板中的页面维“%1”与当前报表是否一致。",
                                "BgmReportImportDataPlugin_21", "epm-eb-formplugin", dimension == null ? key : dimension.getName());
                        this.importBaseManager.getImportErrorManager().addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reads every context value before checking the import type, so currentTemplateModel must
     * already be built even for single imports. Batch imports then check the unit against the
     * template's unit and the filter against empty-cover import. After that, permission is checked
     * by scheme for the REPORT process type and by task for any other.
     */
    private boolean checkBatchImport(){
        Long currentEntityViewId = this.importBaseManager.getCurrentEntityViewId();
        Long schemeId = this.importBaseManager.getSchemeId();
        Long schemeBizRange = this.importBaseManager.getSchemeBizRange();
        Long modelId = this.importBaseManager.getModelId();
        Long currentDataTypeId = this.importBaseManager.getCurrentDataTypeId();
        Long currentVersionId = this.importBaseManager.getCurrentVersionId();
        Long currentPeriodId = this.importBaseManager.getCurrentPeriodId();
        Long currentTemplateId = currentTemplateModel.getTemplateBaseInfo().getId();
        String currentDataUnit = currentTemplateModel.getTemplateBaseInfo().getDataunit();
        String processType = this.importBaseManager.getProcessType();
        //批量导入，需要额外校验
        if (this.importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_BATCH) {
            //校验单位是否和当前单位一致
            String dataUnitFromSheet = getDataUnit();
            // Compares with the template's unit, which initImportReportDataModel may have replaced
            // with the current unit.
            if (!StringUtils.equals(currentDataUnit, dataUnitFromSheet)) {
                String errorInfo = null;
                if (StringUtils.isEmpty(dataUnitFromSheet)) {
                    errorInfo = ResManager.loadResFormat("Excel模板中“%1”单元格设置的单位为空，请重新导出模板。"
                            , "BgmReportImportDataPlugin_011", "epm-eb-formplugin", "D2");
                } else {
                    errorInfo = ResManager.loadResFormat("Excel模板中“%1”单元格设置的单位与报表的单位不一致，请检查。"
                            , "BgmReportImportDataPlugin_010", "epm-eb-formplugin", "D2");
                }
                this.importBaseManager.getImportErrorManager().addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return false;
            }

            //是否存在筛选，同时操作为清除
            boolean includeFilter = getIncludeFilter();
            if (includeFilter && importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                String errorInfo = ResManager.loadResFormat("设置了筛选维度信息的模板不支持空值覆盖，请选择非空值覆盖后重试。"
                        , "BgmReportImportDataPlugin_012", "epm-eb-formplugin", "D1");
                this.importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                return false;
            }
            //报表任务的校验
            if (StringUtils.equals(processType, ProcessTypeEnum.REPORT.getNumber())) {
                //1.方案编制范围-左树组织有权限
                //2.方案编制范围-对应的编制报表范围对应方案关联模板
                return checkReportProcessPermByScheme(modelId, schemeId, schemeBizRange, currentEntityViewId
                        , currentPeriodId, currentDataTypeId, currentVersionId, currentTemplateId);
            } else {
                //任务数据的校验
                //1.校验任务的启用状态
                if (BgTaskExecuteHelper.importDataTaskIsNotEnable(currentEntityId,currentTemplateId)) {
                    // A task that is not enabled for this entity and template blocks the sheet
                    // before the permission lookup.
                    String errorInfo = ResManager.loadKDString("任务未启用，不允许导入数据。", "BgmReportImportDataTask_004",
                    "epm-eb-formplugin");
                    importBaseManager.getImportErrorManager().
                            addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                    return false;
                }
                //2.当前用户的角色的填报任务中具有当前组织的当前模板的数据  是否有编制权限
                if(!checkReportProcessPermByTask()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Passes only if three conditions hold. The current entity must exist in the current view, and
     * at least one task process of this template must be visible under the task context from the
     * form parameters. Any page entity in the sheet must also be among the current entity's
     * children that the user may access. A current entity missing from the cache returns false
     * without recording an error.
     */
    private boolean checkReportProcessPermByTask() {
        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();
        Member currentMember = importBaseManager.getModelCacheHelper()
                .getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, currentEntityId);
        if(currentMember==null) {
            return false;
        }
        // The children's ids, after the permission filter below, form the set that a page entity
        // must belong to.
        List<Member> children = importBaseManager.getModelCacheHelper().getChildren(currentMember, true);
        //获得有组织维度权限的成员
        Set<Long> hasPermOrgIdSet = new EntityDimPermHelper()
                .getHasPermOrgIdSet(importBaseManager.getModelId(),
                currentTemplateModel.getTemplateBaseInfo().getBizModel(),currentEntityViewId);

        // A null permission set means no restriction, so the child set is kept as it is. Example:
        // children 11, 12 and 13 with permitted ids 12, 13 and 20 leave 12 and 13.
        Set<Long> collect = children.stream().map(BaseCache::getId).collect(Collectors.toSet());
        if (hasPermOrgIdSet != null) {
            collect.retainAll(hasPermOrgIdSet);
        }

        // ListPanelDraw is built from the role, task pack, task and filter custom parameters. Its
        // task process list for this template decides whether the user has a task covering the
        // current entity.
        List<Map<String, Object>> taskProcessList = new ListPanelDraw(importBaseManager.getModelId(),getUserRole(),
                getTaskPack(), currentEntityId + "",getTask(), getFilterCache(), importBaseManager.getFormView(),
                true).hasTaskProcessList(currentTemplateModel.getTemplateBaseInfo().getId());
        if (taskProcessList == null || taskProcessList.isEmpty()) {
            String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，不允许导入数据。"
                    , "BgmReportImportDataPlugin_19", "epm-eb-formplugin");
            importBaseManager.getImportErrorManager().
                    addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return false;
        }

        //页面维度的组织 不是左树组织 不允许
        String entityNumberStrInPageDim=pageDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        // A page entity given in the sheet must exist in the current entity view and must be in
        // the allowed child set. A blank entity entry skips this check.
        if(StringUtils.isNotBlank(entityNumberStrInPageDim)) {
            Member pageEntityDimMember=importBaseManager.getModelCacheHelper()
                    .getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId,entityNumberStrInPageDim);
            if(pageEntityDimMember==null) {
                String errorInfo = ResManager.loadResFormat("页面维组织成员[%1]不存在。",
                        "BgmReportImportDataPlugin_17", "epm-eb-formplugin",entityNumberStrInPageDim);
                importBaseManager.getImportErrorManager().
                        addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }
            if(!collect.contains(pageEntityDimMember.getId())) {
                String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，不允许导入数据。"
                        , "BgmReportImportDataPlugin_19", "epm-eb-formplugin");
                importBaseManager.getImportErrorManager().
                        addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }
        }
        return true;
    }

    /**
     * Both the scheme's entity range and its template range must be non-empty; otherwise the user
     * has no report to fill. The members returned for the left-tree entity with the ALL range are
     * split two ways. Those inside the scheme range must exist and must have a report for this
     * template. The page entity, by contrast, must be among those that pass only the dimension
     * permission filter. A left-tree entity missing from the cache passes.
     */
    private boolean checkReportProcessPermByScheme(Long modelId, Long schemeId
            , Long schemeBizRange, Long currentEntityViewId, Long currentPeriodId
            , Long currentDataTypeId, Long currentVersionId, Long currentTemplateId) {
        //组织权限导致的
        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
        //当前方案的可编制的组织范围
        Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(this.importBaseManager.getModelId(), schemeId, schemeBizRange, currentEntityViewId);
        Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(this.importBaseManager.getModelId(), schemeId);

        if (!CollectionUtils.isEmpty(entityTreeIdSet) && !CollectionUtils.isEmpty(templateTreeIdSet)) {
            Member leftTreeEntityMember = importBaseManager.getModelCacheHelper()
                    .getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, currentEntityId);
            // An entity that is not in the cache skips the remaining scheme checks and passes.
            if(leftTreeEntityMember == null){
                return true;
            }
            Set<Long> hasPermOrgIdSet = new EntityDimPermHelper()
                    .getHasPermOrgIdSet(importBaseManager.getModelId(),
                    currentTemplateModel.getTemplateBaseInfo().getBizModel(),currentEntityViewId);
            //当前方案的可编制的组织范围和数据范围中的组织成员的交集，经过组织权限过控制后再比较
            final Set<Long> hasPermEntityIds = new HashSet<>(16);
            //当前设置维度过滤的权限组织范围
            final Set<Long> hasPermEntityIdsOnlyFilterDimPerm = new HashSet<>(16);
            List<Member> allRangeMembers = this.importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(),
                    currentEntityViewId, leftTreeEntityMember.getNumber(), RangeEnum.ALL.getIndex());
            // Example: members A, B and C, scheme range B, permitted A and B. hasPermEntityIds
            // becomes B and the permission-only set becomes A and B, so a page entity C is
            // rejected and A is accepted.
            for (Member allRangeMember : allRangeMembers) {
                if(entityTreeIdSet.contains(allRangeMember.getId())){
                    hasPermEntityIds.add(allRangeMember.getId());
                }
                if(hasPermOrgIdSet == null || hasPermOrgIdSet.contains(allRangeMember.getId())){
                    hasPermEntityIdsOnlyFilterDimPerm.add(allRangeMember.getId());
                }
            }
            // No member inside the scheme range means no report can be filled from this left-tree
            // node.
            if(CollectionUtils.isEmpty(hasPermEntityIds)){
                String errorInfo = ResManager.loadKDString("当前用户选中的左树组织没有可编制的报表，无法导入数据。"
                                ,"BgmReportImportDataTask_008"
                                , "epm-eb-formplugin");
                this.importBaseManager.getImportErrorManager().addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return false;
            }
            //对应的报表由于当前组织关联的模板导致的
            List<ReportProcess> currentTemplateAllReportProcess = reportPreparationListHelper
                    .getCurrentTemplateAllReportProcess(modelId, currentPeriodId, currentDataTypeId, currentVersionId
                    , importBaseManager.getModelCacheHelper(), currentEntityViewId, schemeId, currentTemplateId, hasPermEntityIds);
            // The lookup is limited to hasPermEntityIds, so an empty result means none of those
            // entities has a report for this template, period, data type and version.
            if(CollectionUtils.isEmpty(currentTemplateAllReportProcess)){
                String errorInfo = ResManager.loadKDString("当前用户选中的左树组织没有编制当前模板的报表，无法导入数据。"
                        ,"BgmReportImportDataTask_009"
                        , "epm-eb-formplugin");
                this.importBaseManager.getImportErrorManager().addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return false;
            }

            //页面维度的组织 不是左树组织 不允许
            String entityNumberStrInPageDim=pageDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
            if(StringUtils.isNotBlank(entityNumberStrInPageDim)) {
                Member pageEntityDimMember=importBaseManager.getModelCacheHelper()
                        .getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId,entityNumberStrInPageDim);
                if(pageEntityDimMember==null) {
                    String errorInfo = ResManager.loadResFormat("页面维组织成员[%1]不存在。",
                            "BgmReportImportDataPlugin_17", "epm-eb-formplugin",entityNumberStrInPageDim);
                    importBaseManager.getImportErrorManager().
                            addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                    return false;
                }
                // The page entity is checked against the permission-only set, not against the
                // scheme range.
                if(!hasPermEntityIdsOnlyFilterDimPerm.contains(pageEntityDimMember.getId())) {
                    String errorInfo = ResManager.loadKDString("当前导入模板的组织与左树选择的组织不一致，不允许导入数据。"
                                    , "BgmReportImportDataPlugin_19", "epm-eb-formplugin");

                    importBaseManager.getImportErrorManager().
                            addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                    return false;
                }
            }
        } else {
            // Reached when either the scheme's entity range or its template range is empty.
            String errorInfo = ResManager.loadKDString("当前用户没有可编制的报表，无法导入数据。"
                    ,"BgmReportImportDataTask_007"
                    , "epm-eb-formplugin");
            this.importBaseManager.getImportErrorManager().addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return false;
        }
        return true;
     }

    /**
     * 记录视图维成员是否存在非明细成员
     * @return
     */
    private boolean checkViewDimension() {
        // Looks up, in that dimension's view, the member each viewpoint dimension shows among the
        // spread manager's page and view members. Any non-leaf member sets pageAndViewMemIsNoleaf,
        // which makes the cell writers consult non-leaf locks. This check records no error and
        // always returns true.
        Map<String, Long> dimensionViews = currentEbSpreadManager.getDimemsionViews();
        Map<String, PageViewDimMember> pageViewDims = currentEbSpreadManager.getPageViewDims();
        List<IViewPointDimensionEntry> viewpointmembentry = currentTemplateModel.getViewpointmembentry();
        for (IViewPointDimensionEntry viewPointDimensionEntry : viewpointmembentry) {
            IDimension dimension = viewPointDimensionEntry.getDimension();
            PageViewDimMember pageViewDimMember = pageViewDims.get(dimension.getNumber());
            Long viewId = dimensionViews.get(dimension.getNumber());
            Member member = this.importBaseManager.getModelCacheHelper()
                    .getMember(dimension.getNumber(), viewId, pageViewDimMember.getNumber());
            if(!member.isLeaf()) {
                pageAndViewMemIsNoleaf=true;
            }
        }
        return true;
    }

    private boolean checkPageDimension() {
        // A template that has page dimensions, when no page member was read from the sheet, is
        // rejected.
        if(MapUtils.isEmpty(pageDimMemberMap) && (CollectionUtils.isNotEmpty(currentTemplateModel.getPagemembentry()))){
            String errorInfo = ResManager.loadKDString("请填写页面维成员后，再导入。"
                    , "BgmReportImportDataPlugin_16", "epm-eb-formplugin");
            this.importBaseManager.getImportErrorManager().addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return false;
        }
        Map<String, Long> dimensionViews = currentEbSpreadManager.getDimemsionViews();
        Long currentVersionId=this.importBaseManager.getCurrentVersionId();
        Long currentDataTypeId=this.importBaseManager.getCurrentDataTypeId();
        Long  datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        Long entityViewId=this.importBaseManager.getCurrentEntityViewId();
        // Each page member must exist and be writable, and the data type and version members must
        // equal the current ids; any non-leaf member sets pageAndViewMemIsNoleaf. The first
        // failure ends the loop and rejects the sheet.
        for (Map.Entry<String, String> entry : pageDimMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            String memberNum = entry.getValue();
            Dimension dimension=this.importBaseManager.getModelCacheHelper().getDimension(dimNum);
            Member member=this.importBaseManager.getModelCacheHelper()
                    .getMember(dimNum, dimensionViews.get(dimNum), memberNum);
            //组织成员需要再处理一下
            if(StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimNum)){
                // Entity members are resolved in the current entity view instead of the view the
                // spread manager holds for the entity dimension.
                member=this.importBaseManager.getModelCacheHelper().getMember(dimNum, entityViewId, memberNum);
            }
            if(member == null){
                String errorInfo = ResManager.loadResFormat("请检查导入模板中的页面维“%1”成员是否存在。"
                        , "BgmReportImportDataPlugin_24", "epm-eb-formplugin",dimension==null?dimNum:dimension.getName());
                this.importBaseManager.getImportErrorManager().addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return false;
            }

            // Write permission is checked per dataset, through the permission caches that
            // checkDimPermission keeps.
            if(!checkDimPermission(datasetID, dimNum,memberNum, dimensionViews.get(dimNum))){
                String errorInfo = ResManager.loadResFormat("请检查导入模板中“%1”页面维的维度成员是否具有编辑权限。"
                        , "BgmReportImportDataPlugin_25", "epm-eb-formplugin",dimension==null?dimNum:dimension.getName());
                this.importBaseManager.getImportErrorManager().addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return false;
            }
            if(!member.isLeaf()) {
                pageAndViewMemIsNoleaf=true;
            }
            // Example: a current data type id of 5 and a sheet member with id 7 reject the sheet,
            // even though both members exist.
            if(SysDimensionEnum.DataType.getNumber().equals(dimNum) && !currentDataTypeId.equals(member.getId())){
                String errorInfo = ResManager.loadKDString("导入模板与导入报表的数据类型不一致，不允许导入。"
                        , "BgmReportImportDataPlugin_27", "epm-eb-formplugin");
                this.importBaseManager.getImportErrorManager()
                        .addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return false;
            }
            if(SysDimensionEnum.Version.getNumber().equals(dimNum) && !currentVersionId.equals(member.getId())){
                String errorInfo = ResManager.loadKDString("导入模板与导入报表的版本不一致，不允许导入。"
                        , "BgmReportImportDataPlugin_28", "epm-eb-formplugin");
                this.importBaseManager.getImportErrorManager()
                        .addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return false;
            }
        }
        return true;
    }
    /**
     * Permission caches per business model, shared by every permission check of this sheet.
     */
    private Map<Long,IMemberPermCache> memberPermCacheMap=new HashMap<>(16);
    /**
     * Maps dataset id to business model id, so each dataset is resolved once.
     */
    private Map<Long,Long> busModelIdMap = new HashMap<>(16);
    /**
     * Resolves the dataset's business model and then that model's member permission cache,
     * building each at most once per key. It then asks for write permission on the member in the
     * given view.
     */
    protected boolean checkDimPermission(Long  datasetId, String dimNum, String memberNum, Long viewId) {
        Long busModelId = busModelIdMap.computeIfAbsent(datasetId, t->DatasetServiceHelper.getBusModelIdByDataset(datasetId));
        IMemberPermCache memberPermCache = memberPermCacheMap.computeIfAbsent(busModelId,t->
        MemberPermCacheServiceHelper.build(null, this.importBaseManager.getModelId(),busModelId , null));
        return memberPermCache.hasWritePerm(dimNum, memberNum, viewId);
    }

    /**
     * 校验当前sheet的数据对应的报表是否可以被导入
     * 如果根据组织+模板+周期+版本+数据类型 查到了报表  只有未提交时可以导入
     * 如果报表查不到  校验当前组织向上的组织对应的报表
     */
    private boolean checkCurrentSheetReportProcess() {
        // Uses currentEntityId as set by setCurrentReportEntityId. If that entity has a report for
        // this template, period, data type and version, an underway or completed status blocks the
        // import and any other status passes. If it has no report, the reports of its parent
        // entities for the same template are checked the same way.
        Long currentPeriodId = this.importBaseManager.getCurrentPeriodId();
        Long currentDataTypeId = this.importBaseManager.getCurrentDataTypeId();
        Long currentVersionId = this.importBaseManager.getCurrentVersionId();
        Long modelId = this.importBaseManager.getModelId();
        Long templateId = currentTemplateModel.getTemplateBaseInfo().getId();

        ReportProcess reportProcess = ReportProcessServiceImpl.getInstance()
                .getReportProcess(modelId, templateId, currentEntityId, currentPeriodId, currentDataTypeId, currentVersionId);
        if(reportProcess!=null) {
            String status = reportProcess.getStatus();
            if (BgTaskStateEnum.UNDERWAY.getNumber().equals(status)) {
                String errorInfo = ResManager.loadKDString("当前组织对应的报表已提交，不允许导入。"
                        , "BgmReportImportDataPlugin_29", "epm-eb-formplugin");
                this.importBaseManager.getImportErrorManager().addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return false;
            }else if(BgTaskStateEnum.COMPLETED.getNumber().equals(status)){
                String errorInfo = ResManager.loadKDString("当前组织对应的报表已完成，不允许导入。"
                        , "BgmReportImportDataPlugin_30", "epm-eb-formplugin");
                this.importBaseManager.getImportErrorManager().addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return false;
            }
        }else {
            Member member = this.importBaseManager.getModelCacheHelper()
                    .getMember(SysDimensionEnum.Entity.getNumber(), this.importBaseManager.getCurrentEntityViewId(), currentEntityId);
            // All parent ids are queried together in one call, restricted to this template.
            List<Member> parents = this.importBaseManager.getModelCacheHelper()
                    .getParents(this.importBaseManager.getCurrentEntityViewId(), member, false);
 
            Set<Long> parentIds = parents.stream().map(BaseCache::getId).collect(Collectors.toSet());
            List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance()
                    .getReportProcessList(modelId, currentPeriodId, currentDataTypeId, currentVersionId, parentIds, Collections.singleton(templateId));
            if(CollectionUtils.isNotEmpty(reportProcessList)) {
                // The first parent report that is underway or completed rejects the sheet.
                for (ReportProcess process : reportProcessList) {
                    String status = process.getStatus();
                    if (BgTaskStateEnum.UNDERWAY.getNumber().equals(status)) {
                        String errorInfo = ResManager.loadKDString("当前组织的上级组织对应的报表已提交，不允许导入。"
                                , "BgmReportImportDataPlugin_61", "epm-eb-formplugin");
                        this.importBaseManager.getImportErrorManager().addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                        return false;
                    } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                        String errorInfo = ResManager.loadKDString("当前组织的上级组织对应的报表已完成，不允许导入。"
                                , "BgmReportImportDataPlugin_62", "epm-eb-formplugin");
                        this.importBaseManager.getImportErrorManager().addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Errors already recorded for this sheet end the import before any check runs. The steps after
     * that are ordered by dependency: template legality, model building, single and batch checks,
     * entity selection, report status, spread manager, page members, view members, then locks.
     */
    private boolean beforeImport() {
        //已经有了错误  则不需要校验之后的校验
        if(importBaseManager.getImportErrorManager().hasSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), sheetName)) {
            return false;
        }
        //是否是合法导入模板
        boolean passLegal=checkTemplateLegal();
        if(!passLegal) {
            return false;
        }
        // Builds the template model and reads the page members; every later check depends on both.
        initImportReportDataModel();
        if(log.isInfoEnabled()) {
            log.info("importSheetManager:templateNumber:" + currentTemplateModel.getTemplateBaseInfo().getNumber());
        }

        //单张表检查
        boolean passSingleCheck = checkSingleImport();

        if(!passSingleCheck) {
            return false;
        }

        //批量检查
        boolean passBatchCheck = checkBatchImport();

        if(!passBatchCheck) {
            return false;
        }

        //1.从页面维度中抽离出当前entity
        setCurrentReportEntityId();

        //2.当前sheet对应的报表是否可以被导入
        boolean passCheckReportProcess=checkCurrentSheetReportProcess();
        // setCurrentReportEntityId runs just before this check, and the entity it sets decides
        // which report is checked.
        if(!passCheckReportProcess) {
            return false;
        }

        // The spread manager is built only after the database checks have passed. Its failures are
        // reported only as sheet errors, hence the error check that follows.
        initSpreadManager();
        if(importBaseManager.getImportErrorManager().hasSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), sheetName)) {
            return false;
        }
        //3.校验页面维
        boolean passPageDimensionCheck= checkPageDimension();
        if(!passPageDimensionCheck) {
            return false;
        }
        //4.校验视图维度
        boolean passViewDimensionCheck= checkViewDimension();
        if(!passViewDimensionCheck) {
            return false;
        }
        //5.初始化锁定单元格
        boolean passLock= initLockCells();
        // Lock maps must exist before doImport, because the cell writers skip positions these maps
        // mark as locked.
        if(!passLock) {
            return false;
        }
        return true;
    }

    private Long getApproveBillId() {
        // Approval bill id read from the form page; it is used to build the adjust-decompose lock
        // controller.
        return ApproveBillHelper.getAppBillIdFromPage(importBaseManager.getFormView());
    }

    private boolean initLockCells() {
        // Cleared first because this method runs again after floating rows are inserted. Its keys
        // are new controller instances on every run, so old entries would otherwise remain.
        lockCellsMap.clear();
        List<ISpreadLockControl> spreadLockControls=new ArrayList<>(16);
        // The dimension relation and adjust-decompose controllers are used for both template
        // kinds. The controllers added after them depend on whether the template is the default
        // dynamic kind or the fixed-layout kind.
        spreadLockControls.add(new DimRelationLockController(importBaseManager.getFormView()));
        //调整分解
        spreadLockControls.add(new AdjustDecomposeCellLockController(importBaseManager.getFormView(),
                ApproveBillHelper.queryBill(getApproveBillId())));
        String lockTableErrorInfo=ResManager.loadKDString("当前报表已锁定，不允许导入数据。"
                , "ImportSheetManager_01", "epm-eb-formplugin");
        if( currentTemplateModel instanceof DefaultTemplateModel) {
            //页面和视图维
            spreadLockControls.add(new PageViewDimNoLeafController(importBaseManager.getFormView()));
            spreadLockControls.add(new RealNoLeafCellLockController());
            //滚动控制器
            spreadLockControls.add(new RollCellLockController());
            //锁定单元格
            spreadLockControls.add(new DataLockCellLockController());
            //实际变动
            spreadLockControls.add(new ActualChangesLeafCellLockController());
            spreadLockControls.add(new NoLeafCellLockController());

            // Each controller gets a fresh context marked as import. A stop command means the
            // whole report is locked; that is a sheet error and ends the method at once. Otherwise
            // each controller's non-empty row-to-columns map is kept.
            for (ISpreadLockControl spreadLockControl : spreadLockControls) {
                SpreadLockContext spreadLockContext = new SpreadLockContext(currentEbSpreadManager,currentTemplateModel);
                spreadLockContext.setImportData(true);
                spreadLockControl.control(spreadLockContext);
                if(spreadLockContext.isStopcommand()) {
                    if(log.isInfoEnabled()) {
                        log.info("lock table control:" + spreadLockControl.getClass().getSimpleName());
                    }
                    this.importBaseManager.getImportErrorManager().addSheetErrorInfo(
                            this.importBaseManager.getCurrentWorkBookIndex(), lockTableErrorInfo, this.sheetName);
                    return false;
                }

                Map<Integer, Set<Integer>> lockCells = spreadLockContext.getLockCells();
                if (lockCells != null && lockCells.size() > 0) {
                    lockCellsMap.put(spreadLockControl, lockCells);
                }
            }
        }else {
            spreadLockControls.add(new FixPageViewDimNoLeafController(importBaseManager.getFormView()));
            //度量结构
            spreadLockControls.add(new FixMetricCellLockController());
            //明细
            spreadLockControls.add(new RealFixNoLeafCellLockController());
            //实际变化
            spreadLockControls.add(new FixActualChangesLeafCellLockController());
            //锁定单元格
            spreadLockControls.add(new FixDataLockCellLockController());
            spreadLockControls.add(new FixRollCellLockController());
            spreadLockControls.add(new FixNoLeafCellLockController());
            // Fixed-layout controllers report locks as styled areas rather than a row map, so each
            // area range is expanded below into rows and columns.
            for (ISpreadLockControl spreadLockControl : spreadLockControls) {
                FixSpreadLockContext fixSpreadLockContext = new FixSpreadLockContext(currentEbSpreadManager,currentTemplateModel);
                fixSpreadLockContext.setImportData(true);
                spreadLockControl.controlfix(fixSpreadLockContext);
                if(fixSpreadLockContext.isStopcommand()) {
                    if(log.isInfoEnabled()) {
                       log.info("lock table control:" + spreadLockControl.getClass().getSimpleName());
                    }
                    this.importBaseManager.getImportErrorManager().addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), lockTableErrorInfo,this.sheetName);
                    return false;
                }
                if(CollectionUtils.isNotEmpty(fixSpreadLockContext.getAreasStyles())) {
                    Map<Integer, Set<Integer>> lockCellsTemp = new HashMap<>(16);
                    for (AreasStyle areasStyle : fixSpreadLockContext.getAreasStyles()) {
                        List<CellArea> range = areasStyle.getRange();
                        if(CollectionUtils.isNotEmpty(range)) {
                            for (CellArea cellArea : range) {
                                int r = cellArea.getR();
                                int rc = cellArea.getRc();
                                int c = cellArea.getC();
                                int cc = cellArea.getCc();
                                // Each CellArea covers rows r to r+rc-1 and columns c to c+cc-1.
                                // Example: r=2, rc=2, c=5 and cc=3 mark rows 2 and 3 with columns
                                // 5, 6 and 7.
                                for (int i = r; i < r + rc; i++) {
                                    Set<Integer> integers = lockCellsTemp.computeIfAbsent(i, t -> new HashSet<>(16));
                                    for (int i1 = c; i1 < c + cc; i1++) {
                                        integers.add(i1);
                                    }
                                }
                            }
                        }
                    }
                    // Controllers that lock nothing get no entry, so the lock checks only iterate
                    // over real locks.
                    if(lockCellsTemp.size()>0) {
                        lockCellsMap.put(spreadLockControl, lockCellsTemp);
                    }
                }
            }
        }
        return true;

    }
    
    private void setCurrentReportEntityId() {
        // The first viewpoint entity member found in the current entity view sets the entity, and
        // a page entity found in the sheet then overrides it. Example: viewpoint entity E1 with
        // page entity E2 leaves E2's id, while an unknown E2 keeps E1's id.
        Long currentEntityViewId = this.importBaseManager.getCurrentEntityViewId();
        List<IViewPointDimensionEntry> viewpointmembentry = currentTemplateModel.getViewpointmembentry();
        for (IViewPointDimensionEntry viewPointDimensionEntry : viewpointmembentry) {
            IDimensionMember iDimensionMember = viewPointDimensionEntry.getMember();
            IDimension dimension = viewPointDimensionEntry.getDimension();
            if(dimension==null || !StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getNumber())) {
                continue;
            }
            Member member = importBaseManager.getModelCacheHelper()
                    .getMember(dimension.getNumber(),currentEntityViewId,iDimensionMember.getNumber());
            if(member!=null) {
                this.currentEntityId=member.getId();
                break;
            }
        }

        // Only the entity entry of the page map is used; the loop ends after it whether or not its
        // member was found.
        for (Map.Entry<String, String> entry : pageDimMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            String memberNum = entry.getValue();
            if(!StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimNum)) {
                continue;
            }
             Member member=this.importBaseManager.getModelCacheHelper().getMember(dimNum, currentEntityViewId, memberNum);
            if (member != null) {
                this.currentEntityId = member.getId();
            }
            break;
        }
    }

    private String getTaskPack() {
        // Reads current_taskp from the form parameters as text, or an empty string when it is
        // absent. The three methods below read current_task, filterCache and userRole the same way
        // for ListPanelDraw.
        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
        Object  CURRENT_TASKP = formShowParameter.getCustomParam("current_taskp");
        return CURRENT_TASKP==null?"":CURRENT_TASKP+"";
    }
    private String getTask() {
        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
        Object  CURRENT_TASKP = formShowParameter.getCustomParam("current_task");
        return CURRENT_TASKP==null?"":CURRENT_TASKP+"";
    }
    private String getFilterCache() {
        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
        Object  CURRENT_TASKP = formShowParameter.getCustomParam("filterCache");
        return CURRENT_TASKP==null?"":CURRENT_TASKP+"";
    }

    private String getUserRole() {
        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
        Object  CURRENT_TASKP = formShowParameter.getCustomParam("userRole");
        return CURRENT_TASKP==null?"":CURRENT_TASKP+"";
    }

    /**
     * 初始化报表插件
     * @param pageDimMemberMap
     * @param modelCacheHelper
     * @return
     */
    private AbstractReportPlugin initReportPlugin(Map<String, String> pageDimMemberMap, IModelCacheHelper modelCacheHelper) {
        // The template type alone chooses between the fixed-layout and the dynamic report
        // processor.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(currentTemplateModel.getTemplateBaseInfo().getTemplatetype()));
        Long currentEntityViewId = this.importBaseManager.getCurrentEntityViewId();
        // The POI container is flagged as rebuilt and as holding import data before the processor
        // is created around it.
        POISpreadContainer poiSpreadContainer = new POISpreadContainer();
        poiSpreadContainer.setHasRebuild(true);
        poiSpreadContainer.setImportData(true);
        AbstractReportPlugin abstractReportPlugin = isFixReport ? new POIFixReportProcess(poiSpreadContainer,"",null,false) : new POIDynamicReportProcess(poiSpreadContainer,"",false);
        abstractReportPlugin.setView(this.importBaseManager.getFormView());
        abstractReportPlugin.initialize();
        abstractReportPlugin.setTaskProcessId(this.importBaseManager.getTaskProcessId());
        // When the base manager holds no report process id, one is looked up by model, template,
        // period, data type, version and the base manager's entity, not the field set by
        // setCurrentReportEntityId. If none is found, the id stays empty.
        Long reportProcessId =this.importBaseManager.getCurrentReportProcessId();
        if(IDUtils.isEmptyLong(reportProcessId)){
            Long currentPeriodId=this.importBaseManager.getCurrentPeriodId();
            Long currentDataTypeId=this.importBaseManager.getCurrentDataTypeId();
            Long currentVersionId=this.importBaseManager.getCurrentVersionId();
            Long templateId=currentTemplateModel.getTemplateBaseInfo().getId();
            Long currentEntityId=this.importBaseManager.getCurrentEntityId();
            ReportProcess reportProcess=ReportProcessServiceImpl.getInstance()
                    .getReportProcess(this.importBaseManager.getModelId(),templateId,
                    currentEntityId,currentPeriodId, currentDataTypeId,currentVersionId);
            if(reportProcess!=null) {
                reportProcessId=reportProcess.getId();
            }
        }

        // Entity number, view id and long number are set only when the base manager's current
        // entity exists in the current view.
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, this.importBaseManager.getCurrentEntityId());
        if(orgMember != null){
            abstractReportPlugin.setCurrentEntityNumber(orgMember.getNumber());
            abstractReportPlugin.setCurrentEntityViewId(IDUtils.toString(currentEntityViewId));
            abstractReportPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
        }
        abstractReportPlugin.setProcessId(reportProcessId);
        abstractReportPlugin.setProcessType(this.importBaseManager.getProcessType());
        // Replaces the field with a model that carries the sheet's page members as defaults, so
        // all later code sees these members.
        currentTemplateModel = ExportHelper.setDefaultPageDimMapToTemplateModel(pageDimMemberMap, currentTemplateModel, modelCacheHelper);
        abstractReportPlugin.setTemplateModel(currentTemplateModel);
        Map<String, Long> dimensionView = currentTemplateModel.getDimensionView();
        // The entity dimension always uses the current entity view when the default member ids are
        // resolved.
        dimensionView.put(SysDimensionEnum.Entity.getNumber(), this.importBaseManager.getCurrentEntityViewId());
        abstractReportPlugin.setDefaultDimMember(ReportExportHelper.getInstance().getDefaultDimMemberIdMap(pageDimMemberMap, modelCacheHelper, dimensionView));
        // Template info and the current period are placed in the page cache before
        // afterCreateNewData runs.
        this.importBaseManager.getFormView().getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(currentTemplateModel.getTemplateBaseInfo()));
        this.importBaseManager.getFormView().getPageCache().put("CURRENT_PERIOD",this.importBaseManager.getCurrentPeriodId()+"");

        // Each processor type has its own import flag; the cast matches the type chosen above.
        if (!isFixReport) {
            ((POIDynamicReportProcess)abstractReportPlugin).setImportData(true);
        } else {
            ((POIFixReportProcess)abstractReportPlugin).setImportData(true);
        }
        // Called last, after the model, default members, ids and flags are all set.
        abstractReportPlugin.afterCreateNewData(null);
        return abstractReportPlugin;
    }

    private Map<String, String> getPageDimMemberMap(ITemplateModel templateModel) {
        // LinkedHashMap keeps the sorted page dimension order for the later checks and for the
        // status update in doImport.
        Map<String, String> pageDimMemberMap = new LinkedHashMap<>(16) ;
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        //获得排序好的页面维度
        List<IPageDimensionEntry> iPageDimensionEntries = ReportExportHelper.getInstance().sortPageDimList(pagemembentry);
        Boolean nopagenumber=(Boolean) ParamQueryServiceHelper.getBoolean(templateModel.getModelId(),ParamEnum.BG018);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        // Counts the dimensions that have no row in the sheet, so later dimensions read the right
        // row. Example with BG018 on and sorted dimensions Entity, Account, Version, Project:
        // Entity reads row 1 but is discarded (count 1), Account reads row 1, Version reads row 2
        // and is discarded (count 2), and Project reads row 2.
        int notExportPageMumberCount=0;
        if(CollectionUtils.isNotEmpty(iPageDimensionEntries)) {
            for (int i = 0; i < iPageDimensionEntries.size(); i++) {
                IPageDimensionEntry pageDimensionEntry = iPageDimensionEntries.get(i);
                IDimension dimension = pageDimensionEntry.getDimension();
                String dimensionNumber = dimension.getNumber();
                //页面维是从excel读取值，和默认导出的sheet一致
                String memberNum=getPageDimMemberFromSheet(i-notExportPageMumberCount);
                // With BG018 on, entity, version and data type have no row in the sheet. Whatever
                // the current row holds is ignored for them, and they are filled from the page
                // below.
                if(nopagenumber && StringUtils
                        .equalsAny(dimensionNumber, SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber()) && nopagenumber){
                    notExportPageMumberCount++;
                    memberNum=null;
                }
                if(StringUtils.isBlank(memberNum)) {
                   if(nopagenumber && StringUtils
                           .equalsAny(dimensionNumber, SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber())){
                       //从页面取值
                       Map<String, String> pageDimMemberMapFromSingle=null;
                       // Only single imports have the opened report's page map; batch imports use
                       // the current ids alone.
                       if (this.importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE) {
                           FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
                           Object defaultPageDimMap = formShowParameter.getCustomParam("defaultPageDimMap");
                           if (defaultPageDimMap != null) {
                               pageDimMemberMapFromSingle = (Map<String, String>) SerializationUtils.deSerializeFromBase64(defaultPageDimMap.toString());
                           }
                       }
                       switch (dimensionNumber) {
                           // Each of the three cases starts from the current id and replaces it
                           // with the opened report's member number when the page map has one. A
                           // member that cannot be found stores null.
                           case "Entity" : {
                               Member member = modelCacheHelper.getMember(dimensionNumber, importBaseManager.getCurrentEntityViewId(), importBaseManager.getCurrentEntityId());
                               if(pageDimMemberMapFromSingle!=null && pageDimMemberMapFromSingle.containsKey(dimensionNumber)) {
                                   member =modelCacheHelper.getMember(dimensionNumber, importBaseManager.getCurrentEntityViewId()
                                           , pageDimMemberMapFromSingle.get(dimensionNumber));
                               }
                               if (member != null) {
                                   pageDimMemberMap.put(dimensionNumber, member.getNumber());
                                   break;
                               }
                               pageDimMemberMap.put(dimensionNumber, null);
                               break;
                           }
                           case "Version": {
                               Member version = modelCacheHelper.getMember(dimensionNumber, null, importBaseManager.getCurrentVersionId());
                               if(pageDimMemberMapFromSingle!=null && pageDimMemberMapFromSingle.containsKey(dimensionNumber)) {
                                   version =modelCacheHelper.getMember(dimensionNumber, null, pageDimMemberMapFromSingle.get(dimensionNumber));
                               }
                               if (version != null) {
                                   pageDimMemberMap.put(dimensionNumber, version.getNumber());
                                   break;
                               }
                               pageDimMemberMap.put(dimensionNumber, null);  
                               break;
                           }
                           case "DataType": {
                               Member dataType = modelCacheHelper.getMember(dimensionNumber, null, importBaseManager.getCurrentDataTypeId());
                               if(pageDimMemberMapFromSingle!=null && pageDimMemberMapFromSingle.containsKey(dimensionNumber)) {
                                   dataType =modelCacheHelper.getMember(dimensionNumber, null, pageDimMemberMapFromSingle.get(dimensionNumber));
                               }
                               if (dataType != null) {
                                   pageDimMemberMap.put(dimensionNumber, dataType.getNumber());
                                   break;
                               }
                               pageDimMemberMap.put(dimensionNumber, null);
                               break;
                           }
                       }
                   }else {
                       // Any other dimension with a blank cell stores null, so its key is still
                       // present for the size and key comparisons in checkSingleImport.
                       pageDimMemberMap.put(dimensionNumber, null);   
                   }
                }else {
                    pageDimMemberMap.put(dimensionNumber,memberNum);
                }
            }
        }
        return pageDimMemberMap;
    }

    private String getPageDimMemberFromSheet(int rowIndex) {
        // Page members sit in column 2 from row 1 down, because row 0 is the header row.
        return this.getCellValue(rowIndex+1, 2);
    }
    private boolean checkCurrentRptStatus(Long currentRptId) {
        // Returns true for a completed or underway report; an unknown id, which finds no row,
        // returns false.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "status",
                new QFilter[]{new QFilter("id", "=", currentRptId)});
        if(dynamicObject==null) {
            return false;
        }
        String status = dynamicObject.getString("status");
        return BgTaskStateEnum.COMPLETED.getNumber().equals(status)
                || BgTaskStateEnum.UNDERWAY.getNumber().equals(status);
    }

    private String getSpreadKey() {
        return "report";
    }

    /**
     * Returns true when an error is found, so the caller stops. For each area it records the range
     * text under the area index, and for each floating range its first and last template positions
     * and its range type. A detail-member floating range (range type 0) whose first and last
     * positions are equal covers only one row and is rejected.
     */
    private boolean checkLeafFloatAreaRowIsOnlyOne(List<MultiAreaManager> multiAreaManager
            ,ExportTemplateHelper exportTemplateHelper, Map<Integer, String> areaPosMap
            , Map<Integer, List<ReportImportDataFloatArea>> floatAreaMap) {
        for (int i = 0; i < multiAreaManager.size(); i++) {
            MultiAreaManager areaManager = multiAreaManager.get(i);
            RangeModel areaRange = areaManager.getAreaRange();
            //当前片区的范围
            String areaRangePos = areaRange.toString();
            areaPosMap.put(i, areaRangePos);
            Map<String, List<ECell>> floatAreaMapCells = exportTemplateHelper.getFloatAreaCellsList(areaManager);
            String rangeTypeStr="";
            for (Map.Entry<String, List<ECell>> entry : floatAreaMapCells.entrySet()) {
                //浮动区域范围
                List<ECell> eCellList = entry.getValue();
                //浮动区域范围模板中第一行
                String floatAreaFirstPos = exportTemplateHelper.getFloatAreaFirstPos(eCellList, areaManager.getValueAreaStart());
                //浮动区域范围模板中最后一行
                String floatAreaLastPos = exportTemplateHelper.getFloatAreaLastPos(eCellList, areaManager.getValueAreaStart());
                ECell eCell = eCellList.get(0);
                // The first cell's range type stands for the whole floating range. rangeTypeStr
                // keeps the last non-null type seen in this area.
                Object rangeType = eCell.getUserObject("rangeType", 0);
                //rangeType 0表示明细成员
                //如果浮动范围为明细成员 浮动区域的第一行和最后一行必须为多行，不能为一行
                if(rangeType!=null && StringUtils.equals(rangeType.toString(),"0") && StringUtils.equals(floatAreaFirstPos,floatAreaLastPos)){
                    String errorInfo= ResManager.loadResFormat("浮动模板“%1”的每个明细浮动区域范围至少有两行才允许导入，请修改模板后导入。",
                            "BgmReportImportDataPlugin_38",
                            "epm-eb-formplugin",currentTemplateModel.getTemplateBaseInfo().getName());
                    this.importBaseManager.getImportErrorManager().addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                    return true;
                }
                if(rangeType!=null){
                    rangeTypeStr=rangeType.toString();
                }
                ReportImportDataFloatArea reportImportDataFloatArea = new ReportImportDataFloatArea();
                reportImportDataFloatArea.setFloatAreaFirstPos(floatAreaFirstPos);
                reportImportDataFloatArea.setFloatAreaLastPos(floatAreaLastPos);
                reportImportDataFloatArea.setRangeType(rangeTypeStr);
                // Areas are keyed by their position in the manager list; updateFixSpreadManager
                // uses the same index to read these maps.
                List<ReportImportDataFloatArea> reportImportDataFloatAreas = floatAreaMap.computeIfAbsent(i, t -> new ArrayList<>(16));
                reportImportDataFloatAreas.add(reportImportDataFloatArea);
            }
        }
        return false;
    }

    /**
     * Resolves, in the metric dimension's view, the metric among the area's own page and view
     * members; returns null when the area has none.
     */
    private Member getAreaHiddenMetricMember(MultiAreaManager areaManager, Map<String,Long> dimemsionViews){
        Map<String, PageViewDimMember> areaPageViewDims = areaManager.getAreaPageViewDims();
        if(areaPageViewDims!=null){
            PageViewDimMember pageViewDimMember = areaPageViewDims.get(SysDimensionEnum.Metric.getNumber());
            if(pageViewDimMember!=null) {
                Long metricViewId = dimemsionViews.get(SysDimensionEnum.Metric.getNumber());
                return importBaseManager.getModelCacheHelper()
                        .getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, pageViewDimMember.getNumber());
            }
        }
        return null;
    }

    /**
     * Same lookup for the metric among the report-wide page and view members.
     * updateFixSpreadManager prefers this metric over the area's hidden one.
     */
    private Member getPageViewMetricMember(Map<String,Long> dimemsionViews){
        Map<String, PageViewDimMember> pageViewDims = currentEbSpreadManager.getPageViewDims();
        if(pageViewDims!=null){
            PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Metric.getNumber());
            if(pageViewDimMember!=null) {
                String number = pageViewDimMember.getNumber();
                Long metricViewId = dimemsionViews.get(SysDimensionEnum.Metric.getNumber());
                return importBaseManager.getModelCacheHelper()
                        .getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, number);
            }
        }
        return null;
    }

    /**
     * Checks write permission for every viewpoint member hidden in an area, using the view that
     * applies at the area's start. Every failing member gets its own sheet error, so the loop does
     * not stop at the first failure; the result is false if any member failed.
     */
    private boolean checkAreaHiddenDimPerm(IMultiAreaSetting setting, Long datasetID,Map<String,Long> dimemsionViews,String areaRangePos){
        boolean flag1=false;
        List<IViewPointDimensionEntry> areaViewpointmembentry = setting.getAreaViewpointmembentry();
        for (IViewPointDimensionEntry viewPointDimensionEntry : areaViewpointmembentry) {
            IDimension dimension = viewPointDimensionEntry.getDimension();
            IDimensionMember member = viewPointDimensionEntry.getMember();
            Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, dimension.getNumber(), setting.getAreaRangeStart());
            if(!checkDimPermission(datasetID, dimension.getNumber(), member.getNumber(), viewId)){
                flag1=true;
                // The member name for the message is looked up in the dimension's default view; if
                // the member is not found there, its number is shown instead.
                Long entityViewId=dimemsionViews.get(dimension.getNumber());
                Member member1 = this.importBaseManager.getModelCacheHelper()
                        .getMember(dimension.getNumber(), entityViewId, member.getNumber());
                String errorInfo = ResManager.loadResFormat("数据区域“%1”隐藏维存在没有编辑权限的成员“%2”不存在，无法导入。",
                        "BgmReportImportDataPlugin_40", "epm-eb-formplugin",areaRangePos,
                        member1 == null ? member.getNumber() :member1.getName() );
                this.importBaseManager.getImportErrorManager()
                        .addSheetErrorInfo(this.importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            }
        }
        return !flag1;
    }

    /**
     * Running total of floating rows inserted by earlier areas. It is added to each template start
     * row so later areas insert at shifted positions, and it grows only for areas that do not
     * overlap by row.
     */
    private int preAreaInsertFloatRow=0;
    /**
     * Reads one area's floating member cells from the sheet, inserts those members into the area's
     * data table through AutoFloatHelper, and returns a map from sheet row to template data row
     * for updateFixValue. Returns an empty map when there are no floating ranges, when the sheet
     * already has errors, or when the area does not float. A cell whose member cannot be resolved
     * gets a cell error, and its sheet row goes into notUpdateValueRowIndexSet so no value of that
     * row is written.
     */
    private Map<Integer,Integer> updateFloatAreaMember(MultiAreaManager areaManager, List<ReportImportDataFloatArea> reportImportDataFloatAreas
            , int rowOffset, int yOffset, int colOffset, String areaOverlap, String areaRangePos, AutoFloatHelper autoFloatHelper
            , Map<String,Long> dimensionViews, Set<Integer> notUpdateValueRowIndexSet){
        //excel行与内存表行的对应关系
        Map<Integer,Integer> excelMaRowMap=new LinkedHashMap<>(16);
        if(CollectionUtils.isEmpty(reportImportDataFloatAreas)){
            return excelMaRowMap;
        }
        if(importBaseManager.getImportErrorManager()
                .hasSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), sheetName)) {
            return excelMaRowMap;
        }
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        // A floatonWhere of -1 means the area has no floating range, and this whole block is
        // skipped.
        if(areaManager.getFloatonWhere() != -1) {
            MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
            int data_row_start = valueAreaStart.getData_row_start();
            int row_start = valueAreaStart.getRow_start();
            int col_start = valueAreaStart.getCol_start();
            String areaIndex = areaManager.getAreaIndex();
            //浮动列对应的维度
            Map<Integer, String> floatColDimMap = exportTemplateHelper.getFloatColDimMap(areaManager);
            //新增成员在新生成行中的Map
            //key:浮动区域模板中开始行
            //value1：开始列
            //value2 需要插入的成员
            Map<Integer, Map<Integer, List<Member>>> floatMemberIndexMapMap = new LinkedHashMap<>(16);
            //excel中成员和数据关系
            Map<String, List<Integer>> memberExcelRowMap = new LinkedHashMap<>(16);
            Map<Integer,List<String>> memberNumberRowMap=new LinkedHashMap<>(16);
            for (ReportImportDataFloatArea reportImportDataFloatArea : reportImportDataFloatAreas) {
                String floatFirstPos = reportImportDataFloatArea.getFloatAreaFirstPos();
                String floatLastPos = reportImportDataFloatArea.getFloatAreaLastPos();
                Point firstPoint = ExcelUtils.pos2Point(floatFirstPos);
                Point lastPoint = ExcelUtils.pos2Point(floatLastPos);
                //从上边界开始遍历
                //excel表所有的行数
                int lastRowNum = tableData.size();
                // Default sheet rows, used when the tags below are not found, are the template row
                // plus the header offset plus the shift caused by floating rows above. Example:
                // template row 10, rowOffset 3 and yOffset 2 give sheet row 15.
                int excelFloatAreaFirstRow = firstPoint.y+rowOffset+yOffset;
                int excelFloatAreaLastRow = lastPoint.y+rowOffset+yOffset;
                int excelFloatAreaFirstCol = firstPoint.x+colOffset;
                int excelFloatAreaLastCol = lastPoint.x+colOffset;
                boolean firstFlag = false;
                boolean lastFlag = false;
                // Scans column 0 from the header offset for the range tags written at export,
                // split on semicolons. A row can set at most one of first and last, because a
                // match on either ends the scan of that row.
                for (int i = rowOffset; i < lastRowNum; i++) {
                    String value = this.getCellValue(i,0);
                    if (StringUtils.isBlank(value)) {
                        continue;
                    }
                    String[] split = value.split(";");
                    for (String s : split) {
                        if(!firstFlag && StringUtils.equals(floatFirstPos,s)){
                            firstFlag=true;
                            excelFloatAreaFirstRow=i;
                            break;
                        }
                        if(!lastFlag && StringUtils.equals(floatLastPos,s)){
                            lastFlag=true;
                            excelFloatAreaLastRow=i;
                            break;
                        }
                    }
                    if(firstFlag && lastFlag){
                        break;
                    }
                }
                // A one-row range has the same first and last tag, so if only the first tag was
                // found the range is that single row. Any other missing tag is a sheet error and
                // ends the method.
                if(!lastFlag && StringUtils.equals(floatFirstPos,floatLastPos)){
                    excelFloatAreaLastRow=excelFloatAreaFirstRow;
                }else if(!firstFlag || !lastFlag){
                    String errorInfo = ResManager.loadResFormat("未找到浮动区域“%1”，请重新导出模板，填写数据后再导入。",
                            "BgmReportImportDataTask_002", "epm-eb-formplugin",floatFirstPos + ":" +floatLastPos);
                    importBaseManager.getImportErrorManager()
                            .addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                    return excelMaRowMap;
                }
                // Rows already in notUpdateValueRowIndexSet, possibly added by an earlier range,
                // are skipped.
                for (int i = excelFloatAreaFirstRow; i <= excelFloatAreaLastRow; i++) {
                    if(notUpdateValueRowIndexSet.contains(i)){
                        continue;
                    }
                    for (int j = excelFloatAreaFirstCol; j <= excelFloatAreaLastCol; j++) {
                        int maCol=j-colOffset;
                        // The floating column's dimension is keyed by the column's offset from the
                        // area's start column.
                        String floatDimNum = floatColDimMap.get(j - colOffset - col_start);
                        Object cellValue = this.getCellValue(i, j);
                        if(cellValue == null){
                            continue;
                        }
                        if(StringUtils.isBlank(cellValue.toString())){
                            continue;
                        }
                        String valueStr = cellValue.toString().trim();
                        // Placeholder texts such as -- or / are treated as empty and skipped.
                        if(specialCharacters.contains(valueStr)){
                            continue;
                        }
                        Long dimViewId = DimensionViewServiceHelper.getViewId(dimensionViews, floatDimNum, areaIndex);
                        List<Member> viewMembers = importBaseManager.getModelCacheHelper().getMembers(dimViewId, floatDimNum);
                        Member member = null;
                        // A cell first matches by member name in this area's view of the
                        // dimension. If no name matches, text of the form number@name is looked up
                        // by the part before the @.
                        List<Member> matchMems = viewMembers.stream().filter(m -> m.getName().equals(valueStr)).collect(Collectors.toList());
                        if(CollectionUtils.isEmpty(matchMems)){
                            boolean find = false;
                            if(valueStr.contains("@")) {
                                String[] split = valueStr.split("@");
                                String memberNum = split[0];
                                member = importBaseManager.getModelCacheHelper()
                                        .getMember(floatDimNum, dimViewId, memberNum);
                                if (member != null) {
                                    find = true;
                                }
                            }
                            if(!find) {
                                String errorInfo = ResManager.loadResFormat("%1单元格浮动成员不存在，请检查编码是否在浮动范围内。",
                                        "BgmReportImportDataPlugin_58", "epm-eb-formplugin",ExcelUtils.xy2Pos(j + 1, i));
                                importBaseManager.getImportErrorManager()
                                        .addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName, i, j + 1);
                                notUpdateValueRowIndexSet.add(i);
                                continue;
                            }
                        }else{
                            // Several members with the same name cannot be told apart, so the cell
                            // is rejected and the user is asked to use the number@name form.
                            if(matchMems.size() > 1){
                                String errorInfo = ResManager.loadResFormat("“%1”单元格填入的成员在系统中存在多个同名成员，请以“编码@名称”重新填报，或于维度管理中修改维度成员名称使名称唯一。",
                                        "BgmReportImportDataPlugin_66", "epm-eb-formplugin",ExcelUtils.xy2Pos(j + 1, i));
                                importBaseManager.getImportErrorManager()
                                        .addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName, i, j + 1);
                                notUpdateValueRowIndexSet.add(i);
                                continue;
                            }
                            member = matchMems.get(0);
                        }
                        if(member!=null) {
                            // Members are grouped by the range's template start row and then by
                            // column, in sheet order. memberNumberRowMap records the member
                            // numbers of each sheet row for the later matching step.
                            Map<Integer, List<Member>> integerListMap = floatMemberIndexMapMap.computeIfAbsent(firstPoint.y, t -> new LinkedHashMap<>(16));
                            List<Member> members = integerListMap.computeIfAbsent(maCol, t->new ArrayList<>(16));
                            List<String> strings = memberNumberRowMap.computeIfAbsent(i, t -> new ArrayList<>(16));
                            members.add(member);
                            strings.add(member.getNumber());
                        }
                    }
                }
            }
            // Sheet rows with identical member combinations share one key. Example: sheet row 12
            // holding members 1001 and P01 gives the key 1001,P01, which maps to [12].
            for (Map.Entry<Integer, List<String>> entry : memberNumberRowMap.entrySet()) {
                Integer key = entry.getKey();
                List<String> value = entry.getValue();
                List<Integer> integers = memberExcelRowMap.computeIfAbsent(String.join(",", value), t -> new ArrayList<>(16));
                integers.add(key);
            }
            //更新内存数据
            int preInsertFloatRow = 0;
            // Table size before any insertion, used below to measure how many rows this area
            // added.
            int size = areaManager.getData().getDataSheet().getTable().size();
            for (Map.Entry<Integer, Map<Integer, List<Member>>> entry : floatMemberIndexMapMap.entrySet()) {
                //浮动区域开始行
                int beginRow = entry.getKey();
                //列
                Map<Integer, List<Member>> value = entry.getValue();
                int beforeInsertTableSize = areaManager.getData().getDataSheet().getTable().size();
                for (Map.Entry<Integer, List<Member>> integerListEntry : value.entrySet()) {
                    //maIndex 基于0
                    int maCol = integerListEntry.getKey();
                    List<Member> insertMembers = integerListEntry.getValue();
                    //加上之前已插入的浮动行数
                    int  realBeginRow = beginRow + preInsertFloatRow + preAreaInsertFloatRow;
                    ECell eCell = areaManager.getData().getDataSheet()
                            .getECellNotAdd(realBeginRow - row_start,maCol - col_start);
                    //eCell可能为空；也可能是固定成员 eCell上会被赋值fixMember=true;固定成员不插入
                    if(eCell!=null) {
                        Object fixMember = eCell.getUserObject("fixMember");
                        if("true".equals(fixMember)) {
                            continue;
                        }
                    }
                    autoFloatHelper.setValueIntoSpreadManager(insertMembers, areaManager, realBeginRow, maCol, false, true,false,null, null);
                }
                // The table's growth after each range is added to preInsertFloatRow, so the next
                // range starts below the rows just inserted.
                int afterInsertTableSize = areaManager.getData().getDataSheet().getTable().size();
                preInsertFloatRow += (afterInsertTableSize - beforeInsertTableSize);
            }

            //非行交叉时 累计本区域插入的浮动行数
            if(!"row".equals(areaOverlap)) {
                //preAreaInsertFloatRow表示之前的数据区域插入的浮动行数之和
                preAreaInsertFloatRow += (areaManager.getData().getDataSheet().getTable().size()- size);
            }
            // Matching runs after all insertions, so it sees the table's final layout.
            excelMaRowMap=buildFloatAreaManagerAndExcelRowMap(areaManager,memberExcelRowMap, data_row_start, row_start, areaOverlap, areaRangePos);
        }
        return excelMaRowMap;
    }

    /**
     * Pairs each row of the area table with the sheet row holding the same joined member numbers.
     * When several sheet rows share a combination, the largest row index wins; for example, rows
     * 14 and 18 both holding 1001,P01 map to 18. Matching stops at the first sheet row tagged for
     * another area. The method also rebuilds maExcelRowMap, from table row to sheet row.
     */
    private Map<Integer,Integer> buildFloatAreaManagerAndExcelRowMap(MultiAreaManager areaManager , Map<String, List<Integer>> memberExcelRowMap
            , int data_row_start,int row_start, String areaOverlap, String areaRangePos){
        Map<Integer,Integer> excelMaRowMap=new LinkedHashMap<>(16);
        maExcelRowMap = new HashMap<>(16);
        // maDataRow counts template rows from the data start, or from the area start when
        // floatonWhere is 0. It advances for every table row, including empty ones, so it stays
        // aligned with the table.
        int maDataRow = data_row_start-1;
        if(areaManager.getFloatonWhere() == 0){
            maDataRow = row_start-1;
        }
        int currentMaRow=0;
        for (List<ECell> eCells : areaManager.getData().getDataSheet().getTable()) {
            maDataRow++;
            if(CollectionUtils.isEmpty(eCells)){
                continue;
            }
            List<String> rowMemberNumberList = new ArrayList<>(16);
            for (ECell eCell : eCells) {
                if(eCell==null) {
                    continue;
                }
                // currentMaRow ends as the row stored in the row's last non-null cell and is used
                // as the maExcelRowMap key.
                currentMaRow=eCell.getRow();
                Object number = eCell.getUserObject("number");
                if (number == null || StringUtils.isBlank(number.toString())) {
                    continue;
                }
                rowMemberNumberList.add(number.toString());
            }
            if(CollectionUtils.isEmpty(rowMemberNumberList)){
                continue;
            }
            List<Integer> integers = memberExcelRowMap.get(String.join(",",rowMemberNumberList));
            if(CollectionUtils.isEmpty(integers)){
                continue;
            }
            // Sorting in place and then reversing puts the highest sheet row first.
            if(integers.size()!=1){
                Collections.sort(integers);
                Collections.reverse(integers);
            }
            Integer i =integers.get(0);
            if(i==null){
                continue;
            }
            //取出excel当前行的值
            List<ImportCell> rowData = tableData.get(i);
            if (CollectionUtils.isEmpty(rowData)) {
                continue;
            }
            boolean nextArea = isNextArea(areaOverlap, areaManager, i, areaRangePos);
            if (nextArea) {
                break;
            }
            excelMaRowMap.put(i, maDataRow);
            //k模板的行，v是excel的行
            maExcelRowMap.put(currentMaRow,i);
        }
        return excelMaRowMap;
    }

    /**
     * Table row to sheet row map, rebuilt whenever buildFloatAreaManagerAndExcelRowMap runs.
     * checkMultiAreaManagerTableData uses it to place its cell errors. It stays null until that
     * method first runs, and otherwise holds the rows of the last floating area matched.
     */
    private Map<Integer,Integer> maExcelRowMap=null;
    /**
     * Copies one area's sheet values into the spread with a single updateCellValue call. Sheet
     * rows run from the area's data start to the end of the sheet and stop at the first row tagged
     * for another area. Columns run from the data start column to the area's right edge, both
     * shifted by the offsets. Any recorded sheet error skips the whole method.
     */
    private void updateFixValue(MultiAreaManager areaManager, Map<Integer,Integer> excelMaRowMap
            , int rowOffset, int yOffset, int colOffset, String areaOverlap, String areaRangePos
            , Set<Integer> notUpdateValueRowIndexSet, SpreadJsAction spreadJsAction, Spread spread) {

        if (importBaseManager.getImportErrorManager()
                .hasSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), sheetName)) {
            return;
        }

        RangeModel areaRange = areaManager.getAreaRange();
        MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
        int data_col_start = valueAreaStart.getData_col_start();
        int data_row_start = valueAreaStart.getData_row_start();
        int row_start = valueAreaStart.getRow_start();
        int col_start = valueAreaStart.getCol_start();


        //index都是基于全模板而不是值区域
        //excel数据区域的起始列
        int excelDataColStartIndex=data_col_start + colOffset;
        //excel一行区域的终点
        int excelDataColEndIndex=areaRange.getX_end()+colOffset;
        //excel数据区域的起始点
        int excelDataRowStartIndex=data_row_start+yOffset+rowOffset;
        //内存表行数
        int excelDataRowEndIndex=tableData.size();
        areaManager.getFloatonWhere();
        List<String> colpartitionDims = areaManager.getColpartitionDims();
        List<String> rowpartitionDims = areaManager.getRowpartitionDims();
        int colDimSize=colpartitionDims.size();
        int rowDimSize=rowpartitionDims.size();
        //List 需要更新的每个单元格行列值
        List<Map<String, Object>> valueMapList = new ArrayList<>(16);
        for (int i = excelDataRowStartIndex; i < excelDataRowEndIndex; i++) {
            // The default template row undoes both offsets, and a floating match from
            // excelMaRowMap replaces it. Example: data_row_start 5, rowOffset 3 and yOffset 0
            // start reading at sheet row 8, and sheet row 10 maps to template row 7.
            int maDataRow=i-yOffset-rowOffset;
            boolean nextArea=false;
            //当前的行导入的数据是另一个区域的范围 不更新数据
            nextArea=isNextArea(areaOverlap, areaManager, i, areaRangePos);
            if(nextArea) {
                break;
            }
            if(excelMaRowMap.size()>0) {
                Integer floatMaRow=excelMaRowMap.get(i);
                if(floatMaRow!=null) {
                    maDataRow=floatMaRow;
                }
            }

            if(CollectionUtils.isNotEmpty(notUpdateValueRowIndexSet)){
                if(notUpdateValueRowIndexSet.contains(i)){
                    continue;
                }
            }
            for (int j = excelDataColStartIndex; j <= excelDataColEndIndex; j++) {
                int maDataCol=j-colOffset;
                Object cellValue =this.getCellValue(i, j);
                //根据导入类型校验空值是否需要覆盖
                if(cellValue==null || StringUtils.isBlank(cellValue.toString())){
                    // A blank cell is skipped, except in empty-cover import, where it becomes null
                    // so the stored value is deleted.
                    if(importBaseManager.getImportDataTypeEnum()!=ImportDataTypeEnum.empty_cover_import){
                        continue;
                    }else {
                        cellValue=null;
                    }
                }
                // Placeholder texts are never written, even in empty-cover import.
                if(cellValue!=null && specialCharacters.contains(cellValue.toString().trim())){
                    continue;
                }

                // Row members are looked up relative to the data start row, or relative to the
                // area start row when floatonWhere is 1. Columns are handled the same way,
                // relative to the area start column when floatonWhere is 0.
                Map<String, CellDimMember> rowpartitionDimMemsByRow = areaManager.getRowpartitionDimMemsByRow(maDataRow-data_row_start);
                if(areaManager.getFloatonWhere() == 1){
                    rowpartitionDimMemsByRow = areaManager.getRowpartitionDimMemsByRow(maDataRow-row_start);
                }
                Map<String, CellDimMember> colpartitionDimMemsByCol = areaManager.getColpartitionDimMemsByCol(maDataCol-data_col_start);
                if(areaManager.getFloatonWhere() == 0){
                    colpartitionDimMemsByCol = areaManager.getColpartitionDimMemsByCol(maDataCol-col_start);
               }
                if(rowpartitionDimMemsByRow==null || colpartitionDimMemsByCol==null || rowpartitionDimMemsByRow.size()==0 || colpartitionDimMemsByCol.size()==0 ){
                    continue;
                }
                // A cell is written only when every partition dimension has a member on both axes
                // and no row member number is blank.
                if(colDimSize!=colpartitionDimMemsByCol.size() || rowDimSize!=rowpartitionDimMemsByRow.size()){
                    continue;
                }
                //判断当前行的每个维度所在的成员是否都成功选取到
                boolean b=false;
                for (Map.Entry<String, CellDimMember> entry : rowpartitionDimMemsByRow.entrySet()) {
                    CellDimMember value = entry.getValue();
                    if(value==null) {
                        b=true;
                        break;
                    }
                    if(StringUtils.isBlank(value.getDimMemberNumber())) {
                        b=true;
                        break;
                    }
                }
                if(b) {
                    continue;
                }

                HashMap<String, Object> valueMap = new LinkedHashMap<>(3);
                valueMap.put("r", maDataRow);
                valueMap.put("c", maDataCol);
                //清除的在内存表的行列对应的值
                if(cellValue==null) {
                    // A null value adds a delete key made of the area-relative row, the spread
                    // manager's separator and the area-relative column.
                    areaManager.getToDeleteData().add(maDataRow-row_start+currentEbSpreadManager.getDeleteSepar()+ (maDataCol -col_start) );
                }
                valueMap.put("v", cellValue);
                valueMapList.add(valueMap);
            }
        }
        //更新区域的值
        if(valueMapList.size()>0){
            SpreadEvent spreadEvent = buildSpreadEvent(spread, valueMapList);
            try {
                // Any failure while applying the values becomes a business exception that names
                // the template.
                spreadJsAction.updateCellValue(spreadEvent);
            } catch (Exception e) {
                log.error("BgmReportImportDataTask:valueMapList:");
                log.error(e);
                throw new KDBizException(ResManager.loadResFormat("模板“%1”不符合浮动模板导入的规则，请查看注意事项后进行修改。",
                        "BgmReportImportDataTask_01",
                        "epm-eb-formplugin",currentTemplateModel.getTemplateBaseInfo().getName()));
            }
        }
    }

    /**
     * Drives the fixed-layout import one area at a time, after checking the floating range shapes
     * once. For each area it checks hidden dimension permission, finds the area's start row in the
     * sheet and inserts floating members. It then writes the values, rebuilds the locks when the
     * manager has floating, and validates the written table. A recorded sheet error, a missing
     * area or a failed permission check stops the loop, and the remaining areas are not processed.
     */
    private void updateFixSpreadManager() {
        ISpreadContainer spreadContainer=abstractReportPlugin.getspreadContainer();
        Long datasetID=currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        Map<String, Long> dimemsionViews = currentEbSpreadManager.getDimemsionViews();
        //获取页面维度和视图维度的度量结构
        Member pageViewMetricMember = getPageViewMetricMember(dimemsionViews);
        //片区集合
        List<MultiAreaManager> multiAreaManager = currentEbSpreadManager.getMultiAreaManager();
        //片区编号和范围的Map集合 key编号，value范围字符串
        Map<Integer,String> areaPosMap=new HashMap<>(16);
        ExportTemplateHelper exportTemplateHelper=new ExportTemplateHelper();
        //片区编号的浮动区域范围
        Map<Integer,List<ReportImportDataFloatArea>> floatAreaMap=new LinkedHashMap<>(16);
        // A true result means a one-row detail floating range was found and already recorded as an
        // error.
        boolean isOnlyOne=checkLeafFloatAreaRowIsOnlyOne(multiAreaManager,exportTemplateHelper,areaPosMap,floatAreaMap);
        if(isOnlyOne){
            return;
        }
        FixSpreadJsAction action = new FixSpreadJsAction(abstractReportPlugin,getSpreadKey());
        Spread spread = new Spread();
        //自动浮动辅助类
        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(importBaseManager.getFormView(), currentEbSpreadManager,spreadContainer, currentTemplateModel,true);
        //区域之间的重叠方式
        String areaOverlap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(currentTemplateModel.getAreaRanges());
        //模板头开始的偏移量
        int rowOffset =exportTemplateHelper.getTemplateRowOffset(currentTemplateModel
                ,importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE);
        //第一列存放区域位置信息
        int colOffset = 1;
        // The progress value is read once; every update below reports this same value with a
        // waiting message.
        int importProgress = this.importBaseManager.getImportProgress();
        int index=0;
        for (MultiAreaManager areaManager : multiAreaManager) {
            //如果已经有了错误 直接结束循环
            if (importBaseManager.getImportErrorManager().hasSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), sheetName)) {
                break;
            }

            //度量决定精度 优先使用页面维和视图维的度量，否则使用片区隐藏维的度量
            Member metricMember=pageViewMetricMember;
            // The report-wide page or view metric wins, and otherwise the area's hidden metric is
            // used. Metric members found in cells can still replace it inside
            // checkMultiAreaManagerTableData.
            if(metricMember==null) {
                Member areaHiddenMetricMember=getAreaHiddenMetricMember(areaManager,dimemsionViews);
                if(areaHiddenMetricMember!=null) {
                    metricMember=areaHiddenMetricMember;
                }
            }

            // areaPosMap and the template's area ranges are both indexed by loop position, so
            // their order must match multiAreaManager.
            String areaRangePos = areaPosMap.get(index);
            IMultiAreaSetting setting= (IMultiAreaSetting)currentTemplateModel.getAreaRanges().get(index);
            boolean checkAreaHiddenDimPerm=checkAreaHiddenDimPerm(setting,datasetID,dimemsionViews,areaRangePos );
            if(!checkAreaHiddenDimPerm){
                break;
            }
            //默认按照没有任何浮动进行偏移 当前模板的行列 偏移量default
            int defaultAreaRowStartIndex =areaManager.getAreaRange().getY_start() + rowOffset;
            //当前区域在excel中的起始行 没有浮动时使用默认值
            int floatAreaRowStartInSheet = getFloatAreaRowStartInSheet(currentEbSpreadManager,areaRangePos);
            // A result of -1 means no floating, so the template position plus the header offset is
            // used; -2 means the area's tag was not found in column 0.
            if(floatAreaRowStartInSheet==-1){
                floatAreaRowStartInSheet=defaultAreaRowStartIndex;
            }else if(floatAreaRowStartInSheet==-2){
                 String errorInfo = ResManager.loadResFormat("没有匹配到数据区域“%1”。",
                         "BgmReportImportDataPlugin_39", "epm-eb-formplugin",areaRangePos);
                 importBaseManager.getImportErrorManager()
                         .addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                 break;
            }
            //上方区域插入浮动行导致的行数偏移
            int yOffset = floatAreaRowStartInSheet - defaultAreaRowStartIndex;

            // Shared by the floating step and the value step, so rows with unresolved members get
            // no values.
            Set<Integer> notUpdateValueRowIndexSet = new HashSet<>(16);
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress
                    , ResManager.loadKDString("任务执行中，请耐心等待。", "BgmReportImportDataTask_0",
                            "epm-eb-formplugin"), null);
            //先更新浮动成员
            Map<Integer, Integer> excelMaRowMap = updateFloatAreaMember(areaManager, floatAreaMap.get(index)
                    , rowOffset, yOffset, colOffset, areaOverlap, areaRangePos, autoFloatHelper, dimemsionViews
                    , notUpdateValueRowIndexSet);

            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress
                    , ResManager.loadKDString("任务执行中，请耐心等待。", "BgmReportImportDataTask_0",
                            "epm-eb-formplugin"), null);
            //更新spread的数据 如果上面报错 这里不执行
            updateFixValue(areaManager,excelMaRowMap, rowOffset, yOffset, colOffset, areaOverlap
                    , areaRangePos, notUpdateValueRowIndexSet,action, spread);

            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress
                    , ResManager.loadKDString("任务执行中，请耐心等待。", "BgmReportImportDataTask_0",
                            "epm-eb-formplugin"), null);
            // Inserted floating rows move cell positions, so the lock maps are rebuilt before the
            // checks that read them.
            if(currentEbSpreadManager.isHasFloat()){
                //如果新增了浮动成员 重新初始化锁定数据
                initLockCells();
            }
            //更新完数据将浮动模板的最新数据进行校验 度量精度 文本长度 是否在取数范围内
            checkMultiAreaManagerTableData(areaManager,areaRangePos,metricMember);
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress
                    , ResManager.loadKDString("任务执行中，请耐心等待。", "BgmReportImportDataTask_0",
                            "epm-eb-formplugin"), null);
            index++;
        }
    }

    //获得浮动模板新页面中，此浮动区域开始的行索引，没有浮动时返回-1，未匹配到区域时返回-2
    private int getFloatAreaRowStartInSheet(IEbSpreadManager ebSpreadManager,String areaPosition){
        // Returns -1 when the manager has no floating or is a plain EbSpreadManager. Otherwise it
        // returns the first sheet row after the header whose column 0 tags contain the area
        // position exactly, or -2 when no row does.
        if(!ebSpreadManager.isHasFloat() || (ebSpreadManager instanceof EbSpreadManager)){
            return -1;
        }
        for (int i = 0; i < tableData.size(); i++) {
            if (i == 0) {
                //去掉标题行
                continue;
            }
            String value=this.getCellValue(i, 0);
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            String[] split = value.split(";");
            for (String newPos : split) {
                if(StringUtils.equals(newPos,areaPosition)){
                    return i;
                }
            }
        }
        return -2;
    }

    /**
     * Checks every value now in the area's table and blanks those that may not be saved. These
     * include floating members outside their range, relation or permission, locked cells, cells
     * with no edit permission and values that do not fit the metric type. Most blanks record a
     * cell error, but lock flags and container locks blank silently. Rows with an invalid floating
     * member are emptied completely.
     */
    private void checkMultiAreaManagerTableData(MultiAreaManager areaManager,String areaRangePos,Member metricMember) {

        if (importBaseManager.getImportErrorManager().hasSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), sheetName)) {
            return;
        }
        Map<String, PageViewDimMember> areaPageViewDims = areaManager.getAreaPageViewDims();
        // Any non-leaf member among the area's own page and view members counts like
        // pageAndViewMemIsNoleaf in the lock checks.
        boolean areaPageDimMemIsNoLeaf=false;
        if(areaPageViewDims!=null){
            for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
                PageViewDimMember value = entry.getValue();
                if(value!=null && !value.isIsleaf()) {
                    areaPageDimMemIsNoLeaf=true;
                }
            }
        }

        String errorInfo;
        ExportTemplateHelper exportTemplateHelper=new ExportTemplateHelper();
        // Offsets are recomputed exactly as in updateFixSpreadManager, so the sheet positions in
        // messages agree with the positions used when writing.
        int rowOffset =exportTemplateHelper.getTemplateRowOffset(currentTemplateModel
                ,importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE);
        //第一列是提示
        int colOffset = 1;

        MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
        int data_col_start = valueAreaStart.getData_col_start();
        int data_row_start = valueAreaStart.getData_row_start();
        int row_start = valueAreaStart.getRow_start();
        int col_start = valueAreaStart.getCol_start();
 
        //默认按照没有任何浮动进行偏移 当前模板的行列 偏移量default
        int defaultAreaRowStartIndex =areaManager.getAreaRange().getY_start() + rowOffset;
        //当前区域在excel中的起始行 没有浮动时使用默认值
        int floatAreaRowStartInSheet = getFloatAreaRowStartInSheet(currentEbSpreadManager,areaRangePos);
        if(floatAreaRowStartInSheet==-1){
            floatAreaRowStartInSheet=defaultAreaRowStartIndex;
        }else if(floatAreaRowStartInSheet==-2){
            errorInfo  = ResManager.loadResFormat("没有匹配到数据区域“%1”。",
                    "BgmReportImportDataPlugin_39", "epm-eb-formplugin",areaRangePos);
            importBaseManager.getImportErrorManager()
                    .addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return;
        }
        //上方区域插入浮动行导致的行数偏移
        int yOffset = floatAreaRowStartInSheet - defaultAreaRowStartIndex;
        POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
        Long datasetID=currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        Map<String, Long> dimemsionViews = currentEbSpreadManager.getDimemsionViews();
        Map<Integer,String> currentColDimMap=new HashMap<>(16);
        Map<Integer,List<String>> backFloatF7ScopesMap=new HashMap<>(16);
        List<List<ECell>> table = areaManager.getData().getDataSheet().getTable();
        Map<String,Long> colAndRowDimemsionViewIdMap=new HashMap<>(16);

        // Dimension relations from the processor further restrict which floating members are
        // allowed.
        Map<String, Set<String>> relationMap=poiFixReportProcess.getDimRelationMap();

        POISpreadContainer poiSpreadContainer=(POISpreadContainer) poiFixReportProcess.getspreadContainer();
        // Locks held by the report container are checked in addition to lockCellsMap.
        Map<Integer, Set<Integer>> lockCells = poiSpreadContainer.getLockCells();
        // Keeps the last non-null range type seen in any cell of the area; the non-leaf message
        // below depends on it.
        String rangeTypeStr=null;
        for (List<ECell> eCellList : table) {
            if(CollectionUtils.isEmpty(eCellList)) {
                continue;
            }
            boolean isClearRow=false;
            boolean isFloatRow=false;
            boolean floatMemberIsNoLeaf=false;
            for (ECell eCell : eCellList) {
                if (eCell == null) {
                    continue;
                }
                // A row counts as floating once any of its cells is a floating cell.
                if(eCell.isFloatCell()){
                    isFloatRow=eCell.isFloatCell();
                }
                int row = eCell.getRow();
                int col = eCell.getCol();
                int rowIndex1 = eCell.getRow() + data_row_start;
                int colIndex1 = eCell.getCol() + col_start;
                Object scope1 = eCell.getUserObject("scope");
                // For a floating scope cell, an F7 click is simulated at the cell's absolute
                // position. The backFloatF7Scopes list that the container returns becomes the
                // allowed member numbers for that column. Without operations the list is empty,
                // and every member later found in that column is then rejected as out of range.
                if(scope1 instanceof DefaultRowColDimensionEntry){
                    DefaultRowColDimensionEntry rowColDimensionEntry1=(DefaultRowColDimensionEntry) scope1;
                    IDimension dimension = rowColDimensionEntry1.getDimension();
                    currentColDimMap.put(eCell.getCol(),dimension.getNumber());
                    SpreadSelector spreadSelector = new SpreadSelector(rowIndex1, colIndex1, rowIndex1, colIndex1);
                    poiFixReportProcess.setSpreadSelector(spreadSelector);
                    poiFixReportProcess.spreadF7Click(rowIndex1, colIndex1);
                    POISpreadContainer  spreadContainer1= (POISpreadContainer) poiFixReportProcess.getspreadContainer();
                    LinkedHashMap<String, Object> operateMaps=spreadContainer1.getOperateMaps();
                    if(operateMaps!=null && operateMaps.size()>0) {
                        backFloatF7ScopesMap.put(eCell.getCol(),(List) operateMaps.get("backFloatF7Scopes")) ;
                    }else {
                        backFloatF7ScopesMap.put(eCell.getCol(), new ArrayList<>(16)) ;
                    }
                }else {
                    // Other cells only move the processor's selector to their own position.
                    SpreadSelector spreadSelector = new SpreadSelector(rowIndex1, colIndex1, rowIndex1, colIndex1);
                    poiFixReportProcess.setSpreadSelector(spreadSelector);
                }

                Object rangeType = eCell.getUserObject("rangeType", 0);
                if(rangeType!=null){
                    rangeTypeStr=rangeType.toString();
                }

                Object excelValue = eCell.getValue();
                // Outside empty-cover import, blank cells skip every check, including the floating
                // member checks.
                if(importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import) {
                    if (excelValue == null || StringUtils.isBlank(excelValue.toString())) {
                        continue;
                    }
                }
                //确定当前spread中单元格对应的excel中的行列
                int excelX = col_start + col + colOffset + 1;
                // The column is one-based for messages. The row adds the area start, the header
                // offset and the floating shift, and maExcelRowMap replaces it for matched
                // floating rows. Example: col_start 2 and col 3 give column 7.
                int excelY = row_start + row + rowOffset + yOffset;
                if(maExcelRowMap!=null && maExcelRowMap.size()>0) {
                    Integer realExcelRow=maExcelRowMap.get(row);
                    if(realExcelRow!=null) {
                        excelY=realExcelRow;
                    }
                }

                // A floating cell is checked in this order: a number must be present, the member
                // must exist, be in the F7 range, satisfy dimension relations and be writable. Any
                // failure marks the row for clearing, and the floating cell itself is never
                // checked against a metric type.
                if(eCell.isFloatCell()){
                    //校验浮动范围内的数据成员是否有效
                    Object number = eCell.getUserObject("number");
                    if(number == null || StringUtils.isBlank(number.toString())){
                        isClearRow=true;
                        continue;
                    }
                    String currentColDim = currentColDimMap.get(col);
                    Long viewId = dimemsionViews.get(currentColDim);
                    // Entity members are looked up in the current entity view.
                    if(SysDimensionEnum.Entity.getNumber().equals(currentColDim)){
                        viewId = this.importBaseManager.getCurrentEntityViewId();
                    }
                    Member member = this.importBaseManager.getModelCacheHelper().getMember(currentColDim, viewId,number.toString());
                    if(member==null){
                        isClearRow=true;
                        eCell.setValue(null);
                        log.info("floatMember not exist:number=" + number + ";viewId=" + viewId);
                        errorInfo  = ResManager.loadResFormat("“%1”单元格浮动成员不存在，无法导入。",
                                "BgmReportImportDataPlugin_42", "epm-eb-formplugin",ExcelUtils.xy2Pos(col_start + col + colOffset+1,row_start + row + rowOffset));
                        importBaseManager.getImportErrorManager()
                                .addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                                errorInfo, sheetName, row_start + row + rowOffset, col_start + col + colOffset+1);
                    }else{
                        if(CollectionUtils.isNotEmpty(backFloatF7ScopesMap.get(col))){
                            if(!backFloatF7ScopesMap.get(col).contains(member.getNumber())){
                                isClearRow=true;
                                eCell.setValue(null);
                                log.info("not in floatarea 1");
                                errorInfo  = ResManager.loadResFormat("“%1”单元格浮动成员不在浮动范围内，无法导入。",
                                        "BgmReportImportDataPlugin_43", "epm-eb-formplugin",ExcelUtils.xy2Pos(col_start + col + colOffset+1
                                                ,row_start + row + rowOffset));
                                importBaseManager.getImportErrorManager()
                                        .addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                                        errorInfo, sheetName, row_start + row + rowOffset, col_start + col + colOffset+1);
                            }else {
                                 //浮动范围内的成员是否在维度关系范围内
                                if(relationMap!=null && relationMap.containsKey(currentColDim)){
                                    Set<String> relationMems = poiFixReportProcess.getRowDimRelationMemNum(currentColDim);
                                    if(relationMems==null || !relationMems.contains(member.getNumber())){
                                        isClearRow=true;
                                        eCell.setValue(null);
                                         log.info("not in floatarea relationMap 1");
                                         errorInfo  = ResManager.loadResFormat("“%1”单元格浮动成员不在维度关系范围内，无法导入。",
                                                 "BgmReportImportDataPlugin_64", "epm-eb-formplugin",ExcelUtils.xy2Pos(col_start + col + colOffset+1
                                                         ,row_start + row + rowOffset));
                                          importBaseManager.getImportErrorManager()
                                                 .addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                                                        errorInfo, sheetName, row_start + row + rowOffset, col_start + col + colOffset+1);
                                         continue;
                                     }
                                 }

                                //浮动范围内的成员是否有写权限
                                Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(member.getDimension().getNumber()
                                        , importBaseManager.getModelCacheHelper().getModelobj().getId()
                                        , currentEbSpreadManager.getBusModelid(), viewId, DimMembPermType.WRITE, true);
                                // A null permission set means no restriction; an empty set means
                                // the user has no writable member.
                                if( permMembIds != null){
                                    if(CollectionUtils.isEmpty(permMembIds)) {
                                        isClearRow=true;
                                        eCell.setValue(null);
                                        log.info("not in floatarea 3");
                                        errorInfo  = ResManager.loadResFormat("“%1”单元格浮动成员不在权限范围内，无法导入。",
                                                "BgmReportImportDataPlugin_65", "epm-eb-formplugin",ExcelUtils.xy2Pos(col_start + col + colOffset+1
                                                        ,row_start + row + rowOffset));
                                        importBaseManager.getImportErrorManager()
                                                .addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                                                         errorInfo, sheetName, row_start + row + rowOffset, col_start + col + colOffset+1);
                                    }else {
                                        if(!permMembIds.contains(member.getId())) {
                                            isClearRow=true;
                                            eCell.setValue(null);
                                            log.info("not in floatarea 4");
                                            errorInfo  = ResManager.loadResFormat("“%1”单元格浮动成员不在权限范围内，无法导入。",
                                                    "BgmReportImportDataPlugin_65", "epm-eb-formplugin",ExcelUtils.xy2Pos(col_start + col + colOffset+1
                                                            ,row_start + row + rowOffset));
                                            importBaseManager.getImportErrorManager()
                                                    .addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                                                            errorInfo, sheetName, row_start + row + rowOffset, col_start + col + colOffset+1);
                                        }
                                    }
                                }
                                //浮动行成员是否为明细成员 只记录标识 最终在后续判断锁定时候使用
                                if(!member.isLeaf()){
                                    // Only recorded here; it decides whether the non-leaf lock
                                    // branch below records a message.
                                    floatMemberIsNoLeaf=true;
                                }
                            }
                        }else{
                            isClearRow=true;
                            eCell.setValue(null);
                            log.info("not in floatarea 2");
                            errorInfo  = ResManager.loadResFormat("“%1”单元格浮动成员不在浮动范围内，无法导入。",
                                    "BgmReportImportDataPlugin_43", "epm-eb-formplugin",ExcelUtils.xy2Pos(col_start + col + colOffset+1
                                            ,row_start + row + rowOffset));
                            importBaseManager.getImportErrorManager()
                                    .addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                                            errorInfo, sheetName, row_start + row + rowOffset, col_start + col + colOffset+1);
                        }
                    }
                    continue;
                }
                // Value cells after a rejected floating cell are not checked, because the whole
                // row is emptied after the loop.
                if(isClearRow){
                    break;
                }

                Map<String, CellDimMember> rowpartitionDimMemsByRow = areaManager.getRowpartitionDimMemsByRow(row);
                Map<String, CellDimMember> colpartitionDimMemsByCol = areaManager.getColpartitionDimMemsByCol(col);
                // Cells without complete row and column members are left unchanged.
                if(rowpartitionDimMemsByRow==null || colpartitionDimMemsByCol==null || rowpartitionDimMemsByRow.size()==0 || colpartitionDimMemsByCol.size()==0 ){
                    if(log.isInfoEnabled()){
                        log.info("row or col member is not complete.");
                    }
                    continue;
                }
                //合并行列维度成员
                colpartitionDimMemsByCol.putAll(rowpartitionDimMemsByRow);
                //行列的交点是没有权限的成员名称
                Set<String> noPermissionSet=new HashSet<>(16);
                Set<String> noLeafSet=new HashSet<>(16);
                //片区的index
                String areaIndex = areaManager.getAreaIndex();
                // View ids per dimension are cached for the area, with 0 stored when none is
                // found.
                Set<String> keySet = colpartitionDimMemsByCol.keySet();
                for (String dimNum : keySet) {
                    if(!colAndRowDimemsionViewIdMap.containsKey(dimNum)) {
                        Long entityViewId=DimensionViewServiceHelper.getViewId(colAndRowDimemsionViewIdMap,datasetID,dimNum,areaIndex);
                        colAndRowDimemsionViewIdMap.put(dimNum,IDUtils.isEmptyLong(entityViewId)?0L:entityViewId);
                    }
                }
                // Each member of the cell is sorted into one case. A null entry marks the row for
                // clearing, property and blank members are ignored, non-writable members go to
                // noPermissionSet and non-leaf members to noLeafSet. A metric member replaces
                // metricMember for this cell and every later cell.
                for (Map.Entry<String, CellDimMember> entry : colpartitionDimMemsByCol.entrySet()) {
                    String dimNum = entry.getKey();
                    CellDimMember value = entry.getValue();
                    //当前行列的 维度对应的成员不完整时
                    if(value==null){
                        isClearRow=true;
                        break;
                    }
                    String dimMemberNumber = value.getDimMemberNumber();
                    if(StringUtils.isBlank(dimMemberNumber)){
                        continue;
                    }
                    if(value.isProperty()){
                        continue;
                    }
                    Long viewId=colAndRowDimemsionViewIdMap.get(dimNum);
                    if(SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNum)){
                        viewId=this.importBaseManager.getCurrentEntityViewId();
                    }
                    Member member=this.importBaseManager.getModelCacheHelper().getMember(dimNum, viewId, dimMemberNumber);
                    if(member==null){
                        continue;
                    }
                    //判断当前成员是否有编辑权限 收集没有权限的成员
                    if(!checkDimPermission(datasetID, dimNum,dimMemberNumber, viewId)){
                        noPermissionSet.add(member.getName());
                        continue;
                    }
                    //判断当前成员是否为非明细成员
                    if(!member.isLeaf()){
                        noLeafSet.add(member.getName());
                        continue;
                    }

                    boolean metric = value.isMetric();
                    if(metric){
                        metricMember=member;
                    }
                }

                //直接校验每个单元格是否在锁定列表中
                int realCol=col+data_col_start;
                // Lock maps use template coordinates: the data start plus the table index, or the
                // area start in the floating direction.
                int realRow=row+data_row_start;
                //浮动方向上使用区域起始位置计算实际行列
                if(areaManager.getFloatonWhere() == 0) {
                    realCol=col+col_start;
                }
                if(areaManager.getFloatonWhere() ==1) {
                    realRow =row+row_start;
                }
                Object l = eCell.getUserObject("l");
                // A cell whose user object l is true is blanked without a message.
                if(l instanceof Boolean &&(Boolean)l){
                    eCell.setValue(null);
                    continue;
                }
                // When non-leaf members are involved, a non-leaf lock blanks the cell silently. A
                // message is recorded only for a floating detail row that has a non-leaf floating
                // member, while other locks give a locked-cell error. Without non-leaf members,
                // only the other locks apply.
                if(CollectionUtils.isNotEmpty(noLeafSet) || (pageAndViewMemIsNoleaf || areaPageDimMemIsNoLeaf)){
                    if(  checkCellIsNoLeafLock(realCol,realRow)) {
                        eCell.setValue(null);
                        //空值覆盖时不删除锁定单元格的数据
                        if(importBaseManager.getImportDataTypeEnum() ==ImportDataTypeEnum.empty_cover_import) {
                            // In empty-cover import the delete key is withdrawn, so the existing
                            // data in a locked cell is kept.
                            areaManager.getToDeleteData().removeIf(t->t.equals(row+currentEbSpreadManager.getDeleteSepar()+col));
                        }
                        if(areaManager.getFloatonWhere() !=-1 && isFloatRow &&
                                "0".equals(rangeTypeStr) && floatMemberIsNoLeaf) {
                            //浮动行中存在非明细浮动成员时提示
                            errorInfo  = ResManager.loadResFormat("“%1”单元格存在非明细成员“%2”，不允许导入。",
                                    "BgmReportImportDataPlugin_46", "epm-eb-formplugin",ExcelUtils.xy2Pos(excelX,excelY), String.join(";",noLeafSet));
                            importBaseManager.getImportErrorManager()
                                    .addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                                            errorInfo, sheetName, excelY, excelX);
                        }
                        continue;
                    }
                    if(checkCellIsLock( realCol , realRow)){
                        eCell.setValue(null);
                        //空值覆盖时不删除锁定单元格的数据
                        if(importBaseManager.getImportDataTypeEnum() ==ImportDataTypeEnum.empty_cover_import) {
                            areaManager.getToDeleteData().removeIf(t->t.equals(row+currentEbSpreadManager.getDeleteSepar()+col));
                        }
                        errorInfo  = ResManager.loadResFormat("“%1”单元格已锁定，无法导入。",
                                "BgmReportImportDataPlugin_48", "epm-eb-formplugin",ExcelUtils.xy2Pos(excelX,excelY));
                        importBaseManager.getImportErrorManager()
                                .addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                                  errorInfo, sheetName, excelY, excelX);
                        continue;
                    }
                }else if(checkCellIsLock( realCol , realRow)){
                    eCell.setValue(null);
                    //空值覆盖时不删除锁定单元格的数据
                    if(importBaseManager.getImportDataTypeEnum() ==ImportDataTypeEnum.empty_cover_import) {
                        areaManager.getToDeleteData().removeIf(t->t.equals(row+currentEbSpreadManager.getDeleteSepar()+col));
                    }
                    errorInfo  = ResManager.loadResFormat("“%1”单元格已锁定，无法导入。",
                            "BgmReportImportDataPlugin_48", "epm-eb-formplugin",ExcelUtils.xy2Pos(excelX,excelY));
                    importBaseManager.getImportErrorManager()
                            .addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                              errorInfo, sheetName, excelY, excelX);
                    continue;
                }
                //校验报表容器中锁定的单元格
                if(lockCells!=null && lockCells.size()>0){
                    // The container's lock map is keyed by template row, with a set of locked
                    // columns for each row.
                    Set<Integer> lockCol = lockCells.get(realRow);
                    if(CollectionUtils.isNotEmpty(lockCol) && lockCol.contains(realCol)){
                        eCell.setValue(null);
                        continue;
                    }
                }
                if(CollectionUtils.isNotEmpty(noPermissionSet)) {
                    eCell.setValue(null);
                    //空值覆盖时不删除无权限单元格的数据
                    if(importBaseManager.getImportDataTypeEnum() ==ImportDataTypeEnum.empty_cover_import) {
                        areaManager.getToDeleteData().removeIf(t->t.equals(row+currentEbSpreadManager.getDeleteSepar()+col));
                    }
                     errorInfo  = ResManager.loadResFormat("“%1”单元格存在无编辑权限的成员“%2”，无法导入。",
                            "BgmReportImportDataPlugin_44", "epm-eb-formplugin",ExcelUtils.xy2Pos(excelX,excelY), String.join(";",noPermissionSet));
                    importBaseManager.getImportErrorManager()
                            .addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                                    errorInfo, sheetName, excelY, excelX);
                    continue;
                }
                // A value that does not fit the metric's data type is blanked; checkMetricDataType
                // has already recorded the cell error.
                if(metricMember!=null){
                    //校验当前导入的单元格值与度量成员的数据类型是否一致，不符合的单元格置空
                    Map<String, Integer> metricDatatypeMap = currentEbSpreadManager.getMetricDatatypeMap();
                    Integer metricDataType = metricDatatypeMap.get(metricMember.getNumber());
                    boolean b=checkMetricDataType(currentTemplateModel.getTemplateBaseInfo().getDataunit(),
                            sheetName, metricDataType+"", metricMember.getNumber(),excelValue, excelX, excelY);
                    if(!b){
                        eCell.setValue(null);
                    }
                }
            }
            //此行应该清除
            if(isClearRow){
                //空值覆盖时不删除此行的数据
                if(importBaseManager.getImportDataTypeEnum() ==ImportDataTypeEnum.empty_cover_import) {
                    // Withdraws the delete keys of every cell in the row, so empty-cover import
                    // keeps the stored data of a cleared row.
                    for (ECell eCell : eCellList) {
                        if(eCell==null){
                            continue;
                        }
                        areaManager.getToDeleteData().removeIf(t->t.equals(eCell.getRow()+currentEbSpreadManager.getDeleteSepar()+eCell.getCol()));
                    }
                }
                // A new cell is appended, then every non-null cell, including the new one, is
                // removed, leaving only null slots in the row.
                eCellList.add(new ECell());
                //移除此行所有非空单元格
                Iterator<ECell> iterator = eCellList.iterator();
                while (iterator.hasNext()){
                    if(iterator.next()==null){
                        continue;
                    }
                    iterator.remove();
                }
            }

        }
    }

    /**
     * Writes values for a dynamic template, whose spread manager has a single sheet table. Table
     * cells below and to the right of the header block map to sheet cells shifted by the header
     * offset and the one tag column. Each value is checked for locks, permission and metric type
     * before it is queued, and queued values are applied in a single updateCellValue call.
     */
    private void updateDynamicSpreadManager() {
        SpreadJsAction spreadJsAction = new SpreadJsAction(abstractReportPlugin,getSpreadKey());
        Spread spread = new Spread();
        int rowOffset =new ExportTemplateHelper()
                .getTemplateRowOffset(currentTemplateModel
                ,importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE);
        int colOffset = 1;
        EbSpreadManager  ebSpreadManager = (EbSpreadManager)currentEbSpreadManager;
        IEBook ebook = ebSpreadManager.getEbook();
        ISheet sheet1 = ebook.getSheet(0);
        List<List<ECell>> table = sheet1.getTable();

        Map<String, Long> dimemsionViews = currentEbSpreadManager.getDimemsionViews();
        List<String> rowpartitionDims = ebSpreadManager.getRowpartitionDims();
        List<String> colpartitionDims = ebSpreadManager.getColpartitionDims();
        IPartitionSetting partitionSetting = currentTemplateModel.getPartitionSetting();
        PartitionInfo partitionInfo = partitionSetting.getPartitionInfo();
        String startposition = partitionInfo.getStartposition();
        Long datasetID=currentTemplateModel.getTemplateBaseInfo().getDatasetID();

        //页面维和视图维上的度量成员
        Member metricMember=null;
        Map<String, PageViewDimMember> pageViewDims = currentEbSpreadManager.getPageViewDims();
        // The page or view metric member is the default. Metric members found in cells replace it
        // during the scan, and each replacement stays in effect for later cells.
        for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
            String key = entry.getKey();
            if(!StringUtils.equals(key,SysDimensionEnum.Metric.getNumber())){
                continue;
            }
            PageViewDimMember value = entry.getValue();
            String number = value.getNumber();
            Long entityViewId=dimemsionViews.get(key);
            metricMember=this.importBaseManager.getModelCacheHelper().getMember(key, entityViewId, number);
            break;
        }

        Point point = ExcelUtils.pos2Point(startposition);
        int rowDimSize=rowpartitionDims.size();
        int colDimSize=colpartitionDims.size();
        // Value cells start after the header rows and columns formed by the partition dimensions.
        // Example: a start point with y=2 and two column dimensions gives value rows from 4, and
        // x=1 with three row dimensions gives value columns from 4.
        int valueRowStart=point.y+colDimSize;
        int valueColStart=point.x+rowDimSize;
        //List 需要更新的每个单元格行列值
        List<Map<String, Object>> valueMapList = new ArrayList<>(16);
        for (int row = 0; row < table.size(); row++) {
            List<ECell> eCellList = table.get(row);
            if(CollectionUtils.isEmpty(eCellList)) {
                continue;
            }
            if(row<valueRowStart) {
                continue;
            }
            int  excelRowIndex=row+rowOffset;
            for (int col = 0; col < eCellList.size(); col++) {
                ECell eCell = eCellList.get(col);
                if(col<valueColStart) {
                    continue;
                }
                int  excelColIndex=col+colOffset;
                // The sheet cell for table position row, col is at row plus rowOffset and col plus
                // one.
                Object cellValue =this.getCellValue(excelRowIndex, excelColIndex);
                //根据模板的偏移量index进行取值
                if(cellValue==null || StringUtils.isEmpty(cellValue.toString())){
                    if(importBaseManager.getImportDataTypeEnum()!=ImportDataTypeEnum.empty_cover_import){
                        continue;
                    }else {
                        cellValue=null;
                    }
                }
                // Placeholder texts are skipped only outside empty-cover import; in empty-cover
                // import they go on to the metric check.
                if(importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import && cellValue!=null && specialCharacters.contains(cellValue.toString().trim())){
                    continue;
                }
                //index基于1
                int excelX=col+colOffset+1;
                // excelX is one-based for messages; excelY equals the sheet row index.
                int excelY=row+rowOffset;
                Map<String, CellDimMember> rowpartitionDimMemsByRow = ebSpreadManager.getRowpartitionDimMemsByRow(row);
                Map<String, CellDimMember> colpartitionDimMemsByCol = ebSpreadManager.getColpartitionDimMemsByCol(col);
                if(rowpartitionDimMemsByRow==null || colpartitionDimMemsByCol==null || rowpartitionDimMemsByRow.size()==0 || colpartitionDimMemsByCol.size()==0){
                    continue;
                }
                //合并行列维度成员
                colpartitionDimMemsByCol.putAll(rowpartitionDimMemsByRow);

                //行列的交点是没有权限的成员名称
                Set<String> noPermissionSet=new HashSet<>(16);
                Set<String> noLeafSet=new HashSet<>(16);
                for (Map.Entry<String, CellDimMember> entry : colpartitionDimMemsByCol.entrySet()) {
                    String dimNum = entry.getKey();
                    CellDimMember value = entry.getValue();
                    String dimMemberNumber = value.getDimMemberNumber();
                    if(StringUtils.isBlank(dimMemberNumber)){
                        continue;
                    }
                    if(value.isProperty()){
                        continue;
                    }
                    // The view id depends on the member's partition.
                    Long viewId=DimensionViewServiceHelper.getViewId(dimemsionViews,dimNum, value.getPartition());
                    Member member=this.importBaseManager.getModelCacheHelper().getMember(dimNum, viewId, dimMemberNumber);
                    if(member==null){
                        continue;
                    }
                    //判断当前成员是否有编辑权限 收集没有权限的成员
                    if(!checkDimPermission(datasetID, dimNum,dimMemberNumber, viewId)){
                        noPermissionSet.add(member.getName());
                        continue;
                    }
                    //判断当前成员是否为非明细成员
                    if(!member.isLeaf()){
                        noLeafSet.add(member.getName());
                        continue;
                    }
                    boolean metric = value.isMetric();
                    if(metric){
                        metricMember=member;
                    }
                }

                // Lock maps for dynamic templates use table coordinates directly.
                if(CollectionUtils.isNotEmpty(noLeafSet) || pageAndViewMemIsNoleaf){
                    if(  checkCellIsNoLeafLock( col , row)) {
                        if(eCell != null){
                            eCell.setValue(null);
                        }
                        continue;
                    }
                    if(checkCellIsLock(col,row) ){
                        if(eCell != null){
                            eCell.setValue(null);
                        }
                        String errorInfo = ResManager.loadResFormat("“%1”单元格已锁定，无法导入。"
                                ,"BgmReportImportDataPlugin_48", "epm-eb-formplugin",ExcelUtils.xy2Pos(excelX,excelY));
                        importBaseManager.getImportErrorManager()
                                .addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName, excelY, excelX);
                        continue;
                    }
                }else if(checkCellIsLock(col,row) ){
                    if(eCell != null){
                        eCell.setValue(null);
                    }
                    String errorInfo = ResManager.loadResFormat("“%1”单元格已锁定，无法导入。"
                            ,"BgmReportImportDataPlugin_48", "epm-eb-formplugin",ExcelUtils.xy2Pos(excelX,excelY));
                    importBaseManager.getImportErrorManager()
                                 .addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName, excelY, excelX);
                        continue;
                }
                
                // A cell with a non-writable member is blanked with an error and not queued;
                // otherwise the metric check decides whether it is queued.
                if(CollectionUtils.isNotEmpty(noPermissionSet)){
                    if(eCell != null){
                        eCell.setValue(null);
                    }
                    String errorInfo = ResManager.loadResFormat("“%1”单元格存在无编辑权限的成员“%2”，无法导入。"
                            ,"BgmReportImportDataPlugin_47", "epm-eb-formplugin",ExcelUtils.xy2Pos(excelX,excelY), String.join(";",noPermissionSet));
                    importBaseManager.getImportErrorManager()
                            .addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName, excelY, excelX);
                }else{
                    //校验当前导入的单元格值与度量成员的数据类型是否一致 不符合的单元格置空
                    if(metricMember!=null){
                        Map<String, Integer> metricDatatypeMap = currentEbSpreadManager.getMetricDatatypeMap();
                        Integer metricDataType = metricDatatypeMap.get(metricMember.getNumber());
                        boolean b=checkMetricDataType(currentTemplateModel.getTemplateBaseInfo().getDataunit(),
                                sheetName, metricDataType+"", metricMember.getNumber(),cellValue, excelX, excelY);
                        if(!b){
                            if(eCell != null){
                                eCell.setValue(null);
                            }
                            continue;
                        }
                    }
                    HashMap<String, Object> valueMap = new LinkedHashMap<>(3);
                    valueMap.put("r", row);
                    valueMap.put("c", col);
                    if(cellValue==null) {
                        // A null value also records a delete key made of row, separator and
                        // column.
                        currentEbSpreadManager.getToDeleteData().add(row+currentEbSpreadManager.getDeleteSepar()+col);
                    }
                    valueMap.put("v", cellValue);
                    valueMapList.add(valueMap);
                }
            }
        }
       //更新单元格的值
        if(valueMapList.size()>0){
            SpreadEvent spreadEvent = buildSpreadEvent(spread, valueMapList);
            spreadJsAction.updateCellValue(spreadEvent);
        }
    }


    /**
     * 判断下一个数据区域范围的起始行(主要是行交叉模板或者浮动模板时)
     * @param areaOverlap
     * @param areaManager
     * @param rowIndex
     * @param currentAreaPos
     * @return
     */
    private boolean isNextArea(String areaOverlap,MultiAreaManager areaManager,int rowIndex,String currentAreaPos){
        // Only rows of floating areas, in templates that do not overlap by row, can belong to
        // another area. A row belongs to another area when any of its column 0 tags is a range
        // with exactly one colon that differs from the current area; other tags are ignored.
        // Example: tags A5:D9;A12:D20 with current area A5:D9 return true, while a blank column 0
        // returns false.
        if (!"row".equals(areaOverlap) && areaManager.getFloatonWhere() != -1) {
            Object cellValue = this.getCellValue(rowIndex, 0);
            if(cellValue!=null && StringUtils.isNotBlank(cellValue.toString())){
                String s = cellValue.toString();
                String[] split = s.split(";");
                boolean flag=false;
                //只要存在不是当前区域的范围 就取消此行导入
                for (String s1 : split) {
                    String[] split1 = s1.split(":");
                    if(!currentAreaPos.equals(s1) && split1.length==2) {
                        flag=true;
                        break;
                    }
                }
                return flag;
            }
        }
        return false;
    }

    /**
     * True when any stored controller other than the two real non-leaf controllers locks the
     * position. Arguments are passed column first, but the maps are keyed by row.
     */
    private boolean checkCellIsLock(int col, int row){
        if(lockCellsMap!=null && lockCellsMap.size()>0){
            for (Map.Entry<ISpreadLockControl,  Map<Integer, Set<Integer>>> entry : lockCellsMap.entrySet()) {
                ISpreadLockControl key = entry.getKey();
                if(key instanceof RealFixNoLeafCellLockController || key instanceof RealNoLeafCellLockController){
                    //非明细锁定单独校验
                    continue;
                }
                Map<Integer, Set<Integer>> lockCells = entry.getValue();
                if(lockCells!=null && lockCells.size()>0){
                    Set<Integer> cols = lockCells.get(row);
                    if(cols!=null && cols.contains(col)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Consults only the real non-leaf controller's entry, and returns its result as soon as that
     * entry is found. At most one such entry exists, because each template kind adds only one of
     * the two controllers.
     */
    private boolean checkCellIsNoLeafLock(int col, int row){
        if(lockCellsMap!=null && lockCellsMap.size()>0){
            for (Map.Entry<ISpreadLockControl,  Map<Integer, Set<Integer>>> entry : lockCellsMap.entrySet()) {
                ISpreadLockControl key = entry.getKey();
                if(key instanceof RealFixNoLeafCellLockController || key instanceof RealNoLeafCellLockController){
                    Map<Integer, Set<Integer>> lockCells = entry.getValue();
                    if(lockCells!=null && lockCells.size()>0){
                        Set<Integer> cols = lockCells.get(row);
                        if(cols!=null && cols.contains(col)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Null values pass, so empty-cover blanks are never type-checked. Rate, currency and
     * non-monetary metrics need a number within range, date metrics a date, enum metrics a known
     * enum name and text metrics at most 600 characters; other types pass. Callers pass the type
     * as metricDataType plus an empty string, so a metric missing from the type map arrives as the
     * text null and passes.
     */
    protected boolean checkMetricDataType(String dataUnit, String sheetName, String metricDataType, String metricMember,
                                          Object value, int x, int y) {
        if (value == null) {
            return true;
        }
        if (metricDataType != null) {
            if (MetricDataTypeEnum.RATE.getIndex().equals(metricDataType)) {
                return checkDataIsDouble(dataUnit, sheetName, value, x, y);
            } else if (MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)) {
                return checkDataIsDouble(dataUnit, sheetName, value, x, y);
            } else if (MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricDataType)) {
                return checkDataIsDouble(dataUnit, sheetName, value, x, y);
            } else if (MetricDataTypeEnum.DATE.getIndex().equals(metricDataType)) {
                return checkDataIsDate(sheetName, value, x, y);
            }else if (MetricDataTypeEnum.ENUM.getIndex().equals(metricDataType)) {
                return checkEnumValueIsValid(sheetName, metricMember, String.valueOf(value), x, y);
            }else if (MetricDataTypeEnum.TEXT.getIndex().equals(metricDataType)) {
                return checkTextMetric(sheetName, value, x, y);
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * 校验文本度量的长度不超过600个字符
     * @param sheetName
     * @param value
     * @param x
     * @param y
     * @return
     */
    private boolean checkTextMetric(String sheetName, Object value, int x, int y) {
        if(value != null && StringUtils.isNotEmpty(value.toString()) && value.toString().length() > 600){
            importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                            ResManager.loadResFormat("单元格“%1”填入的文本超过600个字符，请重新填入不超过600个字符的文本。",
                                            "BgmReportImportDataPlugin_63", "epm-eb-formplugin", ExcelUtils.xy2Pos(x, y))
                    , sheetName, y, x);
            return false;
        }
        return true;
    }


    protected boolean checkDataIsDouble(String dataUnit, String sheetName, Object value, int x, int y) {
        // Empty values fail without recording a message.
        if(value == null || "".equals(value.toString())) {
            return false;
        }
        BigDecimal tmpValue = null;
        // Examples: 12.5 matches the pattern directly, and 12 fails it but 12.0 matches on the
        // retry. Text such as abc makes the BigDecimal constructor throw and is reported as a
        // non-number. 1E+3 keeps its exponent form in toString and fails both pattern tests.
        try {
            //先要判断value是否为数字类型
            Pattern compile= Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$");
            // Parses before matching, so leading zeros and a plus sign disappear from the tested
            // text: +012 becomes 12.
            value=new BigDecimal(value.toString());
            boolean isDouble = compile.matcher(value.toString()).find();
            if(!isDouble) {
                isDouble = compile.matcher(value+".0").find();
                if(!isDouble) {
                    importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                            ResManager.loadResFormat("单元格“%1”只能填入数字，请重新填入。",
                                            "BgmReportImportDataPlugin_33", "epm-eb-formplugin", ExcelUtils.xy2Pos(x, y))
                            , sheetName, y, x);
                    return false;
                }
            }
            BigDecimal unit = null;
            //数字类型的话 校验数字的范围
            if(kd.bos.util.StringUtils.isNotEmpty(dataUnit) && !"0".equals(dataUnit)) {
                // A data unit n other than 0 multiplies the value by ten to the power n before the
                // range check. Example: unit 2 and value 5 compare 500 with BgConstant.MAX_VALUE
                // and MIN_VALUE. A unit that is not an integer throws and ends as the non-number
                // error.
                unit = BigDecimal.TEN.pow(Integer.parseInt(dataUnit));
            }
            if (unit == null) {
                tmpValue = new BigDecimal(String.valueOf(value));
            } else {
                //如果设置了单位  需要乘以一定的值
                tmpValue = new BigDecimal(String.valueOf(value)).multiply(unit);
            }
            //返回 x小于y 为-1， x等于y 为0， x大于y 为1
            if (tmpValue.compareTo(BgConstant.MAX_VALUE) <= 0 && tmpValue.compareTo(BgConstant.MIN_VALUE) >= 0) {
                return true;
            }
            importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                    ResManager.loadResFormat("“%1”单元格填写的数值超出范围，请重新填写小于18的数值。",
                                    "BgmReportImportDataPlugin_34", "epm-eb-formplugin", ExcelUtils.xy2Pos(x, y))
                    , sheetName, y, x);
            return false;
        } catch (Exception ex) {
            importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                    ResManager.loadResFormat("“%1”单元格只能填写数字，请重新填写。",
                                    "BgmReportImportDataPlugin_35", "epm-eb-formplugin", ExcelUtils.xy2Pos(x, y))
                    , sheetName, y, x);
            return false;
        }
    }

    protected boolean checkDataIsDate(String sheetName, Object value, int x, int y) {
        // Callers pass a non-null value, since checkMetricDataType returns early on null. Text
        // beginning with /OADate is accepted without parsing; any other text must be accepted by
        // one of the listed patterns.
        String values = String.valueOf(value);
        if (values.startsWith("/OADate")) {
            return true;
        }
        if(!DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "yyyy/MM/dd")
            && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(),"yyyy-MM-dd")
            && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(),"YYYY/M/d")
            && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(),"YYYY/M/dd")
            && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(),"YYYY/MM/d")
            && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(),"YYYY-M-d")
            && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(),"YYYY-MM-d")
            && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(),"YYYY-M-dd")) {
            importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                    ResManager.loadResFormat("“%1”单元格只能填写日期类型，如2019/09/10，请重新填写。",
                                    "BgmReportImportDataPlugin_36", "epm-eb-formplugin", ExcelUtils.xy2Pos(x, y))
                    , sheetName, y, x);
            return false;
        }
        return true;
    }

    protected boolean checkEnumValueIsValid(String sheetName, String metricMember ,String enumValue, int x, int y) {
        //枚举度量对应的Map
        //key度量编码，value，枚举属性值的名称 set
        Map<String, Set<String>> map = getValidEnumValuesMap();
        // The match is exact on the enum name text; a metric with no enum entries rejects every
        // value.
        Set<String> valueSet = map.get(metricMember);
        if(valueSet != null && valueSet.contains(enumValue)) {
            return true;
        }
        importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(),
                ResManager.loadResFormat("单元格“%1”只能输入枚举值，请重新填入。",
                                "BgmReportImportDataPlugin_37", "epm-eb-formplugin", ExcelUtils.xy2Pos(x, y))
                , sheetName, y, x);
        return false;
    }

    private Map<String, Set<String>> validEnumValuesMap=null;
    protected Map<String, Set<String>> getValidEnumValuesMap(){
        // Loaded once per instance by one query over all enum metrics of the model. Each returned
        // row holds one enum entry, and entries are grouped by metric number.
        if(validEnumValuesMap==null){
            validEnumValuesMap = new HashMap<>(16);
            QFilter q1 = new QFilter("model", "=", importBaseManager.getModelId());
            QFilter q2 = new QFilter("datatype", "=", MetricDataTypeEnum.ENUM.getIndex());
            DynamicObjectCollection docs  = QueryServiceHelper.query(
                    "epm_metricmembertree", "number,enumentryentity.enumname", new QFilter[] {q1, q2});
            if(docs != null) {
                String memNumber = null;
                String enumName = null; 
                Set<String> enumNames;
                for (DynamicObject dynamicObject:docs) {
                    memNumber = dynamicObject.getString("number");
                    enumName = dynamicObject.getString("enumentryentity.enumname");
                    enumNames = validEnumValuesMap.computeIfAbsent(memNumber, k-> new HashSet<>(16));
                    enumNames.add(enumName);
                }
            }
        }
        return validEnumValuesMap;
    }
    
    private SpreadEvent buildSpreadEvent(Spread spread,List<Map<String, Object>> valueMapList){
        // Wraps the list of r, c, v maps under the key values, the structure passed to
        // updateCellValue.
        SpreadPostDataInfo spreadPostDataInfo = new SpreadPostDataInfo();
        LinkedHashMap<String , Object> valueMapLinkedList = new LinkedHashMap<>();
        valueMapLinkedList.put("values",valueMapList);
        spreadPostDataInfo.setValues(valueMapLinkedList);
        return new SpreadEvent(spread,spreadPostDataInfo);
    }

    private void doImport() {
        // Marks reports as temporarily saved before writing any data. When the sheet's page entity
        // differs from the current entity, that entity's report is updated first and both updates
        // share one timestamp; otherwise the current report gets a null modify date. The values
        // then go into the fixed-layout or dynamic spread manager, and the plugin saves them.
        String entityNumberStrInPageDim=pageDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        Date modifyDate=null;
        if(StringUtils.isNotBlank(entityNumberStrInPageDim)) {
            Member member=this.importBaseManager.getModelCacheHelper()
                    .getMember(SysDimensionEnum.Entity.getNumber(), this.importBaseManager.getCurrentEntityViewId(),entityNumberStrInPageDim);
            if(member!=null && !IDUtils.equals(member.getId(), this.importBaseManager.getCurrentEntityId())) {
                //页面维是一个组织  修改页面维组织对应报表的状态
                modifyDate=TimeServiceHelper.now();
                updateReportProcessStatus(importBaseManager.getModelId(),member.getId(),currentTemplateModel.getTemplateBaseInfo().getId()
                        ,importBaseManager.getCurrentPeriodId(),importBaseManager.getCurrentDataTypeId()
                        ,importBaseManager.getCurrentVersionId(),importBaseManager.getCurrentEntityViewId(), BgTaskStateEnum.TEMPSAVE, modifyDate);
            }
        }
        updateReportProcessStatus(importBaseManager.getModelId(),importBaseManager.getCurrentEntityId(),currentTemplateModel.getTemplateBaseInfo().getId()
                ,importBaseManager.getCurrentPeriodId(),importBaseManager.getCurrentDataTypeId()
                ,importBaseManager.getCurrentVersionId(),importBaseManager.getCurrentEntityViewId(), BgTaskStateEnum.TEMPSAVE, modifyDate);

        if(currentTemplateModel instanceof FixTemplateModel){
             //如果是fix模板
             updateFixSpreadManager();
        }else {
             updateDynamicSpreadManager();
        }
        saveReportData(abstractReportPlugin);
    }

    private void saveReportData(AbstractReportPlugin abstractReportPlugin){
        //标记本次保存不是由按钮触发
        importBaseManager.getFormView().getPageCache().put("isFromItemClickSave","false");
        // The save duration is logged in milliseconds.
        long l = System.currentTimeMillis();
        abstractReportPlugin.beginSaveReportData();
        log.info("saveReportData 保存数据耗时：{}", System.currentTimeMillis()-l);
    }

    private void updateReportProcessStatus(Long modelId,Long entityId,Long templateId,Long periodId
            ,Long dataTypeId,Long versionId,Long entityViewId, BgTaskStateEnum bgTaskStateEnum, Date modifyDate ){
        // Only an existing report row is updated, through a request that covers just this
        // template. Failures are logged and not rethrown, so the import continues without the
        // status change.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("entity", "=", entityId);
        qFilter.and("template", "=", templateId);
        qFilter.and("period", "=", periodId);
        qFilter.and("datatype", "=", dataTypeId);
        qFilter.and("version", "=", versionId);
        try {
            DynamicObject reportProcess = QueryServiceHelper.queryOne("eb_reportprocess", "id", qFilter.toArray());
            if (reportProcess != null) {
                Set<Long> templateIdSet = new HashSet<>();
                templateIdSet.add(templateId);
                UpdateRptProcessStatusRequest updateRptProcessStatusRequest = new UpdateRptProcessStatusRequest(modelId,entityViewId
                        , templateIdSet, entityId, periodId, dataTypeId, versionId, 0L, bgTaskStateEnum);
                updateRptProcessStatusRequest.setModifyDate( modifyDate);
                ReportProcessAggService.getInstance().updateReportProcessStatus(updateRptProcessStatusRequest);
            }
        }catch (Exception e) {
            log.error("importData updateReportProcessStatus error");
            log.error(e);
        }
    }

    private void afterImport() {
        // Runs after every call to execute, even when the checks failed, so the sheet's data and
        // any recorded errors reach the error workbook.
        this.importBaseManager.getImportErrorManager().writeTableData2ErrorWorkBook(this.importBaseManager.getCurrentWorkBookIndex(), this.fileName, this.sheetName, this.tableData);
    }

    /**
     * doImport runs only when every check in beforeImport passed; afterImport runs in both cases.
     */
    public void execute() {

        boolean passCheck=beforeImport();

        if(passCheck) {
            doImport();
        }
        afterImport();
    }
}
