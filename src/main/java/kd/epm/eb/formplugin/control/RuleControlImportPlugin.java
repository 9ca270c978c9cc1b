/*
 * Imports budget control rules from an uploaded Excel workbook into a business model, and lets the
 * same dialog download an empty template. upload and afterRemove keep two parallel page-cache
 * lists, file URLs and file types. click reads each listed file from the temp file cache and hands
 * it to handleInputStream. That method checks the template layout and the model and business-model
 * codes against the dialog's parameters, then walks the data rows, validating each cell into a
 * RuleControlImportDataPojo and passing error-free rows to saveRuleControlData. Every problem is
 * appended to a mirrored row of an error workbook through recordErroTip, which also raises the
 * instance flags that click reads to decide between closing and warning.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.dao.rulecontrol.GroupDimensionPojo;
import kd.epm.eb.common.dao.rulecontrol.OboMemberRangePojo;
import kd.epm.eb.common.dao.rulecontrol.RuleControlImportDataPojo;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RuleControlTypeEnum;
import kd.epm.eb.common.enums.RulePeriodClassifyEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * Instance fields carry state through an import. modelId and bussModelId are set while the
 * workbook header is read, then used by the query helpers and saveRuleControlData. erroFlag,
 * rowErrorFlag and successDataNum are raised or counted during row processing and read by click
 * afterwards. erroFlag is only ever set to true, so once any file in this dialog has failed, later
 * files report failure too. The two overriding getters at the end expose the last row's
 * organisation DTOs and the business model id.
 */
public class RuleControlImportPlugin extends AbstractFormPlugin implements UploadListener,AllotOrg  {

    private final static Log log=LogFactory.getLog(RuleControlImportPlugin.class);
    /**
     * Dimension numbers looked up in the model's dimension map: ACCOUNT for the controlled
     * accounts and for position 0 of group member combinations, ENTITY for the organisation range
     * and organisation property columns.
     */
    private static final String ACCOUNT = "Account";
    private static final String ENTITY = "Entity";
    //导入excel列数最大值
    private final static  int columnMax=30;
    //错误标志位
    private boolean erroFlag = false;
    //行的错误标志位
    private boolean rowErrorFlag = false;
    private boolean entityBaseViewFlag = false;

    private String cellTypeKey;
    private boolean isLevel;
    //体系id
    private long modelId;
    //业务模型id
    private long bussModelId;
    //返回给前台的数据
    private List<OrgMemberDto> getDtoMembers = new ArrayList<>(16);
    //记录导入成功的数据
    private Integer successDataNum = 0;

    /**
     * Localized texts for three template headers, in this order: group name, account names,
     * account numbers.
     */
    public static String[] getHeadInfo() {
        return new String[] {getHeadGroupName(),getHeadAccountName(),getHeadAccountNumber()};
    }

    /**
     * Label that CheckFormat expects, ignoring case, in column A of the second sheet row; column B
     * of that row holds the model code.
     */
    private static String getHeadModelNumber() {
        return ResManager.loadKDString("体系编码*", "RuleControlImportPlugin_10", "epm-eb-formplugin", new Object[0]);
    }

    /**
     * Label expected in column A of the third sheet row, whose column B holds the business model
     * code.
     */
    private static String getHeadBussNumber() {
        return ResManager.loadKDString("业务模型编码*", "RuleControlImportPlugin_11", "epm-eb-formplugin", new Object[0]);
    }

    private static String getHeadGroupName() {
        return ResManager.loadKDString("分组控制名称", "RuleControlImportPlugin_12", "epm-eb-formplugin", new Object[0]);
    }

    private static String getHeadAccountName() {
        return ResManager.loadKDString("科目名称（可多选用逗号分隔）", "RuleControlImportPlugin_13", "epm-eb-formplugin", new Object[0]);
    }

    private static String getHeadAccountNumber() {
        return ResManager.loadKDString("科目内码*（可多选用逗号分隔）", "RuleControlImportPlugin_14", "epm-eb-formplugin", new Object[0]);
    }

    /**
     * Only the exact texts returned here and by getNoCn are accepted in the over-budget column;
     * they are stored as "1" and "0".
     */
    private static String getYesCn(){
        return  ResManager.loadKDString("是", "RuleControlImportPlugin_6", "epm-eb-formplugin", new Object[0]);
    }
    private static String getNoCn(){
        return  ResManager.loadKDString("否", "RuleControlImportPlugin_7", "epm-eb-formplugin", new Object[0]);
    }
    /**
     * Header text that ends the dimension-header scan and starts data reading in
     * handleInputStream. If the per-row dimension loop meets it, that loop stops there.
     */
    private static String getPeriodClassifyCn() {
        return ResManager.loadKDString("明细期间分类*", "RuleControlImportPlugin_9", "epm-eb-formplugin", new Object[0]);
    }

    private static String getControlTypeCn() {
        return ResManager.loadKDString("控制方式*", "RuleControlImportPlugin_43", "epm-eb-formplugin", new Object[0]);
    }
    /**
     * The ...ByBgm and ...ByEb message pairs are chosen by the model type flags in
     * handleInputStream; a model for which both flags are true gets both messages on the same row.
     */
    private static String getNoExistAccountCnByBgm() {
        return ResManager.loadKDString("导入的科目在对应业务模型下不存在:", "RuleControlImportPlugin_66", "epm-eb-formplugin", new Object[0]);
    }
    private static String getNoExistAccountCnByEb() {
        return ResManager.loadKDString("导入的科目不存在:", "RuleControlImportPlugin_67", "epm-eb-formplugin", new Object[0]);
    }
    private static String getImportCn() {
        return ResManager.loadKDString("导入的", "RuleControlImportPlugin_68", "epm-eb-formplugin", new Object[0]);
    }
    private static String getNoExistCnByBgm() {
        return ResManager.loadKDString("在对应业务模型下不存在:", "RuleControlImportPlugin_69", "epm-eb-formplugin", new Object[0]);
    }

    private static String getNoExistCnByEb() {
        return ResManager.loadKDString("不存在:", "RuleControlImportPlugin_70", "epm-eb-formplugin", new Object[0]);
    }
    private static String getNoExistEntityCnByBgm() {
        return ResManager.loadKDString("导入的组织在对应业务模型下不存在:", "RuleControlImportPlugin_71", "epm-eb-formplugin", new Object[0]);
    }

    private static String getNoExistEntityCnByEb() {
        return ResManager.loadKDString("导入的组织不存在:", "RuleControlImportPlugin_72", "epm-eb-formplugin", new Object[0]);
    }
    private static String getNoExistOboMemberCnByBgm() {
        return ResManager.loadKDString("导入的逐一分组维度成员在对应业务模型下不存在:", "RuleControlImportPlugin_81", "epm-eb-formplugin", new Object[0]);
    }

    private static String getNoExistOboMemberCnByEb() {
        return ResManager.loadKDString("导入的逐一分组维度成员不存在:", "RuleControlImportPlugin_82", "epm-eb-formplugin", new Object[0]);
    }


    /**
     * Only delegates; no defaults are filled for a new form.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Without these registrations click would not receive btnok or btndownload, and upload and
     * afterRemove would not be called for the attachment panel.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok","btndownload"});
        AttachmentPanel attach = (AttachmentPanel)this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    /**
     * btnok runs the import for every uploaded file; btndownload builds and pushes the template.
     * Any failure during the import is written to the operation log and rethrown as a
     * KDBizException carrying only the message, so the original exception type does not reach the
     * caller.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Button) evt.getSource()).getKey())) {

            // The same temp file cache that upload URLs point into; each file is fetched by the
            // configKey and id taken from its URL.
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();

            try{
                // Written by upload as a base64-serialized list of URLs. Absent, or deserialized
                // as an empty list, both mean nothing is left to import and give the same message.
                String file_url = this.getPageCache().get("file_url");
                if(file_url == null){
                    throw new KDBizException(ResManager.loadKDString("请导入数据。", "RuleControlImportPlugin_0", "epm-eb-formplugin", new Object[0]));
                }

                List<String> file_urls = (List<String>)SerializationUtils.deSerializeFromBase64(file_url);
                if(file_urls.isEmpty()){
                    throw new KDBizException(ResManager.loadKDString("请导入数据。", "RuleControlImportPlugin_0", "epm-eb-formplugin", new Object[0]));
                }

                // JSON list kept in step with file_urls by upload and afterRemove; the i-th type
                // belongs to the i-th URL.
                String fileTypes = this.getPageCache().get("fileType");
                List<String> types = (List<String>)SerializationUtils.fromJsonString(fileTypes,List.class);

                for (int i=0;i<file_urls.size();i++) {
                    // Reads configKey and id from the upload URL's query string. Each parameter is
                    // split at '=' and the first two parts become key and value, so
                    // "configKey=tmp&id=42" yields {configKey=tmp, id=42}.
                    String[] reqParams = new URL(file_urls.get(i)).getQuery()
                            .split("&");
                    Map<String, String> map = new HashMap<>(reqParams.length);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    // 根据configKey、id获取临时文件数据
                    TempFileCacheDownloadable.Content content =null;
                    // Any failure to read the cached file is reported as a request to upload
                    // again; only the number of uploaded files is logged, not the exception.
                    try {
                        content = fileCache.get(map.get("configKey"), map.get("id"));
                    }catch (Exception e){
                        log.error("uploadfilesize:"+file_urls.size());
                        throw new KDBizException(ResManager.loadKDString("文件获取失败，请重新上传。", "RuleControlImportPlugin_74", "epm-eb-formplugin", new Object[0]));
                    }
                    // A null content skips the file without an error.
                    if (content != null) {
                        InputStream inputStream = content.getInputStream();
                        // Only an explicit "xls" type selects the HSSF reader; a null or any other
                        // type is read as XSSF.
                        if (types.get(i) != null && types.get(i).equals("xls")) {
                            handleInputStream(inputStream,"xls");
                        } else {
                            handleInputStream(inputStream,"xlsx");
                        }
                    }
                }
                // When no error was recorded, the parent receives "success" and the dialog closes.
                // Otherwise it stays open with a warning, since handleInputStream has already
                // pushed the error workbook for download.
                if(!erroFlag){
                    getView().setReturnData("success");
                    getView().returnDataToParent("success");
                    this.getView().close();
                }else {
                    String message = ResManager.loadKDString("导入出错，详细信息请查看导出文件。", "RuleControlImportPlugin_37", "epm-eb-formplugin", new Object[0]);
                    // successDataNum counts rows that finished without a row error, so a non-zero
                    // count switches the warning to the partial-failure text.
                    if(successDataNum > 0){
                        message = ResManager.loadKDString("部分导入出错，详细信息请查看文件。", "RuleControlImportPlugin_77", "epm-eb-formplugin", new Object[0]);
                    }
                    getView().showTipNotification(message);
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("导入", "RuleControlListPlugin_80", "epm-eb-formplugin");
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("导入失败，%1$s。", "RuleControlImportPlugin_99", "epm-eb-formplugin");
                    OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), null, "import", opName, opDesc, new String[]{message});
                }
            }catch (Exception e){
                log.error(e);
                MultiLangEnumBridge opName = new MultiLangEnumBridge("导入", "RuleControlListPlugin_80", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("导入失败，%1$s。", "RuleControlImportPlugin_99", "epm-eb-formplugin");
                OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), null, "import", opName, opDesc, new String[]{e.getMessage()});

                throw new KDBizException(e.getMessage());
            }
        }else if ("btndownload".equals(((Button) evt.getSource()).getKey())) {
            //否则点击下载模板
            String url = null;
                // handleExport returns the temp file URL; an empty result skips the download
                // action.
                url = handleExport();
            if (StringUtils.isNotEmpty(url)) {
                IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("download", url);
            }
        }

    }
    /**
     * 模板导出
     * @return reulstUrl
     */
    private String handleExport() {
        // The model and business model ids come from the dialog's custom parameters, not from any
        // uploaded file, so the template is built for the dialog's current model and business
        // model. An IOException while writing is wrapped as a system-error KDException.
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        Long modelId = IDUtils.toLong(model);
        Object bussdmodel = this.getView().getFormShowParameter().getCustomParam("bussmodel");
        Long bussModelId = IDUtils.toLong(bussdmodel);
        XSSFWorkbook workBook = BgControlRuleUtils.createWorkBook(modelId,bussModelId);
        try {
            String url = ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("控制方式导入模板", "RuleControlImportPlugin_51", "epm-eb-formplugin", new Object[0]));
            return  url;
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
        }
    }

    /**
     * 获取业务模型预算控制维度中的非预置维度
     * @return List<Dimension>
     */
    private List<Dimension> getBusinessModelList(Long modelid,Long bussmodelid) {
        // Returns an empty list for a null or zero model, for models that are neither BGMD nor BG,
        // and when no eb_bgmcontroldimension record matches. An empty bussmodelid filters by model
        // only. The result is sorted by dimension seq, and that order fixes each dimension's
        // position in userDefinedDimIdList and thus its 1-based userdefinedN slot on saved rule
        // rows.
        List<Dimension> dimensions = new ArrayList<>(10);

        if (modelid==null||modelid==0L) {
            return dimensions;
        } else if (checkBgmdModel(modelid)||ModelUtil.isBGModel(modelid)) {
            dimensions = new ArrayList<>(10);
            DynamicObject model = ModelUtils.getModel(modelid);
            QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
            if(IDUtils.isNotEmptyLong(bussmodelid)){
                qFilter.and(new QFilter("businessmodel","=",bussmodelid));
            }

            DynamicObject query = BusinessDataServiceHelper.loadSingleFromCache("eb_bgmcontroldimension",
                    new QFilter[]{ qFilter });
            if (query == null) {
                return dimensions;
            }
            DynamicObjectCollection entryEntity = query.getDynamicObjectCollection("entryentity");
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelid);
            for (DynamicObject dynamicObject : entryEntity) {
                long dimId = dynamicObject.getLong("dimensionid");
                Dimension dimension = modelCache.getDimension(dimId);
                if(!dimension.isPreset()){
                    dimensions.add(dimension);
                }
            }
            dimensions.sort(Comparator.comparingInt(BaseCache::getSeq));
        }
        return dimensions;
    }

    /**
     * 校验是否为BGMD类型的体系
     * @return Boolean
     */
    private boolean checkBgmdModel(Long modelid) {
        // True only when the model's reporttype equals the BGMD index; a zero id returns false
        // without loading the model.
        if (modelid != 0) {
            DynamicObject model = ModelUtils.getModel(modelid);
            if (ApplicationTypeEnum.BGMD.getIndex().equals(model.get("reporttype"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 处理导入
     * @param inputStream
     * @param fileType
     */
    private void handleInputStream(InputStream inputStream, String fileType) {
        // Reads only the first sheet. Fixed rows: index 1 holds the model code, index 2 the
        // business model code, index 3 the headers, and data starts at index 4. Per-cell problems
        // go to recordErroTip and processing moves on to the next row. Any exception ends the
        // whole file instead: a ParseException from a text date becomes the date-format message,
        // and anything else is rethrown with its own message.
        try{
            Workbook inputBook;
            Workbook errorBook;
            if ("xls".equals(fileType)) {
                inputBook = new HSSFWorkbook(inputStream);
                errorBook = new HSSFWorkbook();
            } else {
                inputBook = new XSSFWorkbook(inputStream);
                errorBook = new XSSFWorkbook();
            }
            Sheet errorSheet = errorBook.createSheet();
            Sheet firstSheet = inputBook.getSheetAt(0);
            // CheckFormat rejects a wrong template before any row is mirrored or any lookup is
            // made, so the user gets a single format message and no error file.
            CheckFormat(firstSheet);
            // Counts header cells from column A until the first missing cell; a cell that exists
            // but is blank does not stop the count. The count limits how many cells copyRow
            // mirrors for each data row, so 20 contiguous header cells give each error row 20
            // copied cells in columns B to U.
            int columnNum = 0;
            // CheckFormat has already ensured this header row exists.
            Row columnNameRow = firstSheet.getRow(3);
            //首先根据第四行表头判断出导入的列数
            while(true){
                Cell cell = columnNameRow.getCell(columnNum);
                if( cell == null){
                    break;
                }
                columnNum++;
            }
            //对于错误文件创建表头
            creatErroBookHead(errorSheet, firstSheet, columnNum);
            //第二行为体系编码
            int rowIndex = 1;
            // The model code row is mirrored as label and value only, shifted one column right
            // like every mirrored row.
            Row modelNumRow = firstSheet.getRow(rowIndex);
            Row errorRow = errorSheet.createRow(rowIndex);
            copyRow(errorRow,modelNumRow,errorSheet,2);

            // Column B (index 1) holds the code in both the model row and the business model row.
            int numColNumber = 1;// 第2列为体系编码列
            Cell modelNumCell = modelNumRow.getCell(numColNumber);
            // A missing or blank model code skips this whole block and falls through to the "model
            // code may not be empty" exception after it.
            if(modelNumCell != null && !CellType.BLANK.equals(modelNumCell.getCellType())){
                if (!CellType.STRING.equals(modelNumCell.getCellType()) && !CellType.NUMERIC.equals(modelNumCell.getCellType())) {
                    throw new KDBizException(ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin", new Object[0]));
                }
                // getCellValue trims text and turns numeric cells into their plain text form, so a
                // code typed as the number 1001 still matches "1001".
                String modelNumber = getCellValue(modelNumCell);
                if(modelNumber.indexOf('\n')>=0 || modelNumber.indexOf('\r')>=0){
                    throw new KDBizException(ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin", new Object[0]));
                }
                // The model is matched by shownumber and loaded with its three detail flags, which
                // getModelPeriodClassify turns into the period classification every row must
                // repeat.
                QFilter qModel = new QFilter("shownumber", "=", modelNumber);
                DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("epm_model",
                        "id,name,shownumber,isdetailtomonth,isdetailtoqrt,isdetailtohalfyear",
                        new QFilter[]{qModel});
                if(model == null){
                    throw new KDBizException(ResManager.loadKDString("不存在相应的体系编码。", "RuleControlImportPlugin_21", "epm-eb-formplugin", new Object[0]));
                }else{
                    //体系明细期间分类
                    String modelPeriodClassify = getModelPeriodClassify(model);
                    //体系id
                    modelId = model.getLong("id");
                    // 是否一致
                    Long sourceModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
                    // The workbook must describe the model the dialog was opened for; a different
                    // id rejects the file before any row is read.
                    if(modelId != sourceModelId){
                        throw new KDBizException(ResManager.loadKDString("导入的体系不是当前选中的体系", "RuleControlImportPlugin_54", "epm-eb-formplugin", new Object[0]));
                    }
                    //判断体系类型
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

                    // ebModelFlag and bgmdOrBgModelFlag choose where allowed dimensions come from
                    // and which error texts are used; a BG model counts as the second kind even
                    // when it is not BGMD.
                    boolean ebModelFlag = modelCacheHelper.getModelobj().isModelByEB();

                    boolean bgModel = ModelUtil.isBGModel(modelId);
                    boolean bgmdOrBgModelFlag = CommonUtils.isBgmdModel(modelId) || bgModel;

                    // Keyed by dimension number; used for Account, Entity and the numbers taken
                    // from dimension headers.
                    Map<String, Dimension> dimensionMapByNum = modelCacheHelper.getDimensionMap();// 体系下维度（按编码）
                    //第三行为业务模型编码--bgm
                     rowIndex++;
                    // The business model row is mirrored even when it is not used; for EB or BG
                    // models its copy in the error file gets zero height.
                    Row bussModelNumRow = firstSheet.getRow(rowIndex);
                    Row errorRow2 = errorSheet.createRow(rowIndex);
                    copyRow(errorRow2,bussModelNumRow,errorSheet,2);

                    if(ebModelFlag || ModelUtil.isBGModel(modelId)){
                        errorRow2.setZeroHeight(true);
                    }
                    // For BGMD models the business model is looked up by code within this model;
                    // BG models take the dialog's business model directly. Either way it must
                    // equal the dialog's parameter. For other models bussModelId keeps its current
                    // value.
                    if(bgmdOrBgModelFlag) {
                        //校验业务模型是否为当前选中的业务模型
                        Long sourceBussModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("bussmodel"));
                        if(!bgModel){
                            Cell bussModelNumCell = bussModelNumRow.getCell(numColNumber);
                            // Unlike a blank model code, which ends at the final exception, a
                            // blank business model code is an immediate error for BGMD models.
                            if(bussModelNumCell == null || CellType.BLANK.equals(bussModelNumCell.getCellType())){
                                throw new KDBizException(ResManager.loadKDString("业务模型编码不允许为空。", "RuleControlImportPlugin_22", "epm-eb-formplugin", new Object[0]));
                            }
                            if (!CellType.STRING.equals(bussModelNumCell.getCellType()) && !CellType.NUMERIC.equals(bussModelNumCell.getCellType())) {
                                throw new KDBizException(ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin", new Object[0]));
                            }
                            String bussModelNumber = getCellValue(bussModelNumCell);
                            if(bussModelNumber.indexOf('\n')>=0 || bussModelNumber.indexOf('\r')>=0){
                                throw new KDBizException(ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin", new Object[0]));
                            }
                            QFilter qBussModel1 = new QFilter("number", "=", bussModelNumber);
                            QFilter qBussModel2 = new QFilter("model",  "=", modelId);
                            DynamicObject businessModel = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel",
                                    "id,name,number",
                                    new QFilter[]{qBussModel1,qBussModel2});
                            if(businessModel == null){
                                throw new KDBizException(ResManager.loadKDString("不存在相应的业务模型编码。", "RuleControlImportPlugin_23", "epm-eb-formplugin", new Object[0]));
                            }else{
                                bussModelId = businessModel.getLong("id");
                            }
                        }else{
                            bussModelId = sourceBussModelId;
                        }

                        if( bussModelId != sourceBussModelId){
                            throw new KDBizException(ResManager.loadKDString("导入的业务模型不是当前选中的业务模型", "RuleControlImportPlugin_55", "epm-eb-formplugin", new Object[0]));
                        }
                    }
                    //第四行为表头行
                    rowIndex++;
                    // The same header row is fetched again inside the row loop as threeRow to
                    // identify each dimension column.
                    Row headerRow = firstSheet.getRow(rowIndex);
                    //表头第4列起为自定义维度列
                    int userDefinedColNumber = 3;
                    // Filled by the header scan below with the numbers of dimension columns found
                    // before the period classification header. Its size is how many dimension
                    // column pairs each data row reads.
                    Set<String> userDefinedDimNumberSet = new HashSet<>(16);
                    //业务模型维度id和维度
                    Map<Long,DynamicObject> businessModelDimIdAndDim = getBusinessModelDimidAndDim(ebModelFlag,bgmdOrBgModelFlag);
                    //体系下自定义维度
                    Map<String,DynamicObject> userDefinedDimMap = new HashMap<>(businessModelDimIdAndDim.size());
                    // For EB models every user-defined dimension of the model is allowed; for BGMD
                    // or BG models only the business model's non-preset control dimensions. When
                    // both flags are true the second assignment wins.
                    if(ebModelFlag){
                        List<DynamicObject> userDefineDimensionList =  DimensionServiceHelper.getUserDefineDimensionList(modelId,true);
                        userDefinedDimMap = userDefineDimensionList.stream().collect(
                                Collectors.toMap(e -> e.getString("number"), Function.identity(), (key1, key2) -> key2));
                    }
                    if(bgmdOrBgModelFlag){
                        //预算控制维度中的自定义维度
                        userDefinedDimMap = getControlUserDefinedDimMap(businessModelDimIdAndDim,modelCacheHelper);
                    }
                    // Ordered dimension ids as strings; position i maps to slot i+1, the suffix N
                    // of userdefinedN and userdefineddimidN in saved rows. The modelId declared
                    // next comes from the dialog parameter, equals the field after the check
                    // above, and shadows the field for the rest of the method.
                    List<String> userDefinedDimIdList = new ArrayList<>(16);
                    Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
                    if (bgmdOrBgModelFlag){
                        List<Dimension> businessModelList = getBusinessModelList(modelId,bussModelId);
                        userDefinedDimIdList =  businessModelList.stream().map(e -> e.getId().toString()).collect(Collectors.toList());
                    }else{
                        List<DynamicObject> userDefineDimensionList =  DimensionServiceHelper.getUserDefineDimensionList(modelId,true);
                        userDefinedDimIdList =  userDefineDimensionList.stream().map(e -> String.valueOf(e.getLong("id"))).collect(Collectors.toList());
                    }
                    //先判断下导入维度列和体系下的是否符合
                    int userDefineColTotal = 0;
                    // Scans headers from column D (index 3). A header ending in "number" must name
                    // an allowed dimension between its first '#' and first '.'; other headers are
                    // only counted. Reaching the period classification header starts data
                    // processing, which ends the method by returning or throwing. A blank header
                    // rejects the file.
                    while(true){
                        //获取表头中自定义维度列所在的单元格
                        Cell headerCell = headerRow.getCell(userDefinedColNumber);
                        if(CellType.BLANK.equals(headerCell.getCellType())){
                            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin", new Object[0]));
                        }
                        String value = getCellValue(headerCell);
                        if(value.equalsIgnoreCase(getPeriodClassifyCn())){
                            // The columns from D up to the period header must come in pairs: D is
                            // never read from data rows and E holds account numbers, then each
                            // dimension takes one name column and one number column. Example: two
                            // dimensions fill D to I, the period header sits in J, and the count
                            // is 6, which passes; an odd count rejects the file.
                            if (userDefineColTotal % 2 != 0) {
                                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin", new Object[0]));
                            }
                            // Data starts on the row after the header; if that row is absent from
                            // the sheet the file is reported as having no content.
                            rowIndex++;
                            Row row4 = firstSheet.getRow(rowIndex);
                            if(row4 == null){
                                throw new KDBizException(ResManager.loadKDString("导入模板中内容不允许为空。", "RuleControlImportPlugin_36", "epm-eb-formplugin", new Object[0]));
                            }
                            // Maps a dimension number to the business model's view id. It stays
                            // empty for EB models, so every view lookup below falls back to view
                            // 0.
                            Map<String, Long> viewIds = new HashMap<>(16);
                            if (bgmdOrBgModelFlag){
                                //维度编码和视图id的映射关系
                                viewIds = BusinessModelServiceHelper.getViewIds(Long.valueOf(bussModelId),true);
                            }
                            // Ids of rule records saved from this file, written to one operation
                            // log entry when the rows end.
                            List<Long> mainIdList = new ArrayList<>(16);
                            int validCnt = 0;
                            // Ends at the first row missing from the sheet; existing rows with no
                            // content in their first 30 cells are skipped and not mirrored. Every
                            // other row is mirrored into the error sheet, validated column by
                            // column, and saved only if no error was recorded for it.
                            while (true) {
                                // Reset for every row; recordErroTip raises it, and both the save
                                // and the success count check it.
                                this.rowErrorFlag=false;
                                RuleControlImportDataPojo saveIm = new RuleControlImportDataPojo();
                                Row row = firstSheet.getRow(rowIndex);
                                // At the end row: log the saved ids, or reject the file if it had
                                // no non-empty row at all; then push the error workbook if any
                                // error has been recorded in this dialog. This return is the
                                // method's normal exit.
                                if (isBreak(row)){
                                    if(CollectionUtils.isNotEmpty(mainIdList)){
                                        MultiLangEnumBridge opName = new MultiLangEnumBridge("导入保存", "RuleControlImportPlugin_3", "epm-eb-formplugin");
                                        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("编号%1$s，保存成功。", "RuleControlImportPlugin_100", "epm-eb-formplugin");
                                        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), null, "save", opName, opDesc, new String[]{JSONUtils.toString(mainIdList)});
                                    }else if(validCnt < 1){
                                        throw new KDBizException(ResManager.loadKDString("检测到excel无有效数据，请检查", "RuleControlImportPlugin_98", "epm-eb-formplugin", new Object[0]));
                                    }
                                    if(erroFlag){
                                        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                                        clientViewProxy.addAction("download", writeFile(errorBook, ResManager.loadKDString("数据导入出错详情", "DimMappingImportPlugin_16", "epm-eb-formplugin", new Object[0])));
                                    }
                                    return;
                                }else if(isEmptyRow(row)){
                                    rowIndex++;
                                    continue;
                                }
                                // Counts every non-empty row, including rows that fail later, so a
                                // file with only bad rows is not reported as having no data.
                                validCnt++;
                                // The mirrored row keeps the source row index and shifts cells one
                                // column right, leaving column A free for messages.
                                Row errorRowNext = errorSheet.createRow(rowIndex);
                                copyRow(errorRowNext,row,errorSheet,columnNum);
                                // Data columns from 0, with P = 5 + 2 × dimensions: 0 group name,
                                // 1 group dimensions, 2 obo dimensions, 3 not read, 4 account
                                // numbers, then per dimension a pair whose second column is read,
                                // then P period classification, P+1 control type, P+2 coefficient,
                                // P+3 over-budget, P+4 organisation range, P+5 not read, P+6
                                // organisation properties, P+7 and P+8 not read, P+9 group member
                                // combinations, P+10 description, P+11 effective date, P+12
                                // invalid date.
                                int colNumber = 0;
                                //分组控制名称
                                Cell currentCell = row.getCell(colNumber++);
                                // A name longer than 20 characters is an error. A blank name makes
                                // the row an ungrouped rule, and the group dimension, obo
                                // dimension and combination columns are then ignored.
                                String groupName = getCellValue(currentCell);
                                //分组控制名称小于等于20字符
                                if(StringUtils.isNotBlank(groupName) && groupName.length() > 20){
                                    recordErroTip(errorRowNext,ResManager.loadKDString("分组控制名称应小于等于20个字;", "RuleControlImportPlugin_58", "epm-eb-formplugin", new Object[0]),errorBook);
                                }
                                saveIm.setGroupName(groupName);
                                //维度id和维度索引映射关系
                                Map<Long,Integer> userDefinedDimIdIndexMap = new HashMap<>(16);
                                // Slot index per dimension id, rebuilt for each row from
                                // userDefinedDimIdList; the list [d7, d3] maps d7 to 1 and d3 to
                                // 2.
                                for (int i=0;i<userDefinedDimIdList.size();i++ ){
                                    userDefinedDimIdIndexMap.put(IDUtils.toLong(userDefinedDimIdList.get(i)),i+1);
                                }
                                //分组控制维度//分组维度--逐一成员分组
                                List<GroupDimensionPojo> groupDimensions = new ArrayList<>(16);
                                currentCell = row.getCell(colNumber++);
                                String groupDims = getCellValue(currentCell);
                                List<String> groupDimNumbers = new ArrayList<>(16);
                                List<Long> groupDimIds = new ArrayList<>(16);
                                // Entries are "name#number" separated by commas, and the second
                                // '#'-separated part is used as the dimension number. A dimension
                                // that is unknown, preset, or not in userDefinedDimIdList is
                                // collected and reported once for the row.
                                if(StringUtils.isNotBlank(groupName) && StringUtils.isNotBlank(groupDims)){
                                    String[] groupDimArray = groupDims.split(",");
                                    List<String> notExistGroupDim = new ArrayList<>(16);
                                    for (String groupDim : groupDimArray) {
                                        String[] nameAndNumber = groupDim.split("#");
                                        String dimNumber = nameAndNumber[1];
                                        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                                        if(dimension == null || dimension.isPreset() || !userDefinedDimIdList.contains(IDUtils.toString(dimension.getId()))){
                                            notExistGroupDim.add(dimNumber);
                                        }else{
                                            // Accepted regular group dimensions also go to
                                            // groupDimNumbers, to detect obo duplicates, and to
                                            // groupDimIds, to check member columns and to order
                                            // combinations.
                                            groupDimensions.add(new GroupDimensionPojo(dimension.getId(),false,IDUtils.toLong(userDefinedDimIdIndexMap.get(dimension.getId())),false));
                                            groupDimNumbers.add(dimNumber);
                                            groupDimIds.add(dimension.getId());
                                        }
                                    }
                                    if(CollectionUtils.isNotEmpty(notExistGroupDim)){
                                        String notExistControlDimJoin = StringUtils.join(notExistGroupDim, ",");
                                        recordErroTip(errorRowNext,ResManager.loadResFormat("分组维度%1不在预算控制维度的自定义维度内;", "RuleControlImportPlugin_86", "epm-eb-formplugin", new Object[]{notExistControlDimJoin}),errorBook);
                                    }
                                }
                                boolean oboDimErrorFlag = false;
                                //逐一分组维度
                                currentCell = row.getCell(colNumber++);
                                String oboDimStr = getCellValue(currentCell);
                                String oboDimNumber ="";
                                List<Long> oboDimIds = new ArrayList<>(16);
                                // Obo dimensions use the same "name#number" format; an entry
                                // without '#' is reported and skipped. Each must exist in the
                                // model and be in userDefinedDimIdList. Naming a dimension here
                                // that is also a group dimension sets oboDimErrorFlag, which sends
                                // this row's obo member columns down the regular member path
                                // instead of the range path.
                                if(StringUtils.isNotBlank(groupName) && StringUtils.isNotBlank(oboDimStr)){
                                    List<String> notExistGroupDim = new ArrayList<>(16);
                                    String[] oboDimArray = oboDimStr.split(",");
                                    for (String oboDim : oboDimArray) {
                                        String[] nameAndNumber = oboDim.split("#");
                                        if(nameAndNumber == null || nameAndNumber.length < 2){
                                            recordErroTip(errorRowNext,ResManager.loadKDString("分组维度（逐一分组维度）维度名称与维度编码间隔符请使用#;", "RuleControlImportPlugin_92", "epm-eb-formplugin", new Object[0]),errorBook);
                                            continue;
                                        }
                                        oboDimNumber = nameAndNumber[1];
                                        Dimension dimension = modelCacheHelper.getDimension(oboDimNumber);
                                        if(dimension == null ){
                                            recordErroTip(errorRowNext,ResManager.loadResFormat("逐一分组维度%1在体系内不存在;", "RuleControlImportPlugin_83", "epm-eb-formplugin", new Object[]{oboDimNumber}),errorBook);
                                        }else{
                                            if(userDefinedDimIdList.contains(IDUtils.toString(dimension.getId()))){
                                                oboDimIds.add(dimension.getId());
                                                groupDimensions.add(new GroupDimensionPojo(dimension.getId(),true,IDUtils.toLong(userDefinedDimIdIndexMap.get(dimension.getId())),false));
                                            }else{
                                                notExistGroupDim.add(dimension.getNumber());
                                            }
                                        }
                                        if(groupDimNumbers.contains(oboDimNumber)){
                                            oboDimErrorFlag  =true;
                                            recordErroTip(errorRowNext,ResManager.loadResFormat("逐一分组维度%1在分组维度中已存在;", "RuleControlImportPlugin_95", "epm-eb-formplugin", new Object[]{oboDimNumber}),errorBook);
                                        }
                                    }
                                    if(CollectionUtils.isNotEmpty(notExistGroupDim)){
                                        String notExistControlDimJoin = StringUtils.join(notExistGroupDim, ",");
                                        recordErroTip(errorRowNext,ResManager.loadResFormat("逐一分组维度%1不在预算控制维度的自定义维度内;", "RuleControlImportPlugin_93", "epm-eb-formplugin", new Object[]{notExistControlDimJoin}),errorBook);
                                    }
                                }
                                // Regular and obo group dimensions share one list, in the order
                                // they were read.
                                saveIm.setGroupDimensions(groupDimensions);

                                //控制科目
                                colNumber++;
                                // Column E holds account numbers; column D was passed over by the
                                // increment above.
                                currentCell = row.getCell(colNumber++);
                                List<Member> accountMemberList = new ArrayList<>(16);//最终科目范围
                                if(currentCell == null || CellType.BLANK.equals(currentCell.getCellType())){
                                    recordErroTip(errorRowNext,ResManager.loadKDString("科目编码不能为空;", "RuleControlImportPlugin_24", "epm-eb-formplugin", new Object[0]),errorBook);
                                }else{

                                    if (!CellType.STRING.equals(modelNumCell.getCellType()) && !CellType.NUMERIC.equals(modelNumCell.getCellType())) {
                                        recordErroTip(errorRowNext, ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin", new Object[0]), errorBook);
                                    }
                                }
                                // The Account dimension is used again at position 0 of group
                                // member combinations.
                                Dimension accountDimension = dimensionMapByNum.get(ACCOUNT);// 科目维度
                                String accountNum = getCellValue(currentCell);
                                // 获取科目成员
                                if(StringUtils.isNotBlank(accountNum)){
                                    if(accountNum.indexOf('\n')>=0 || accountNum.indexOf('\r')>=0){
                                        recordErroTip(errorRowNext,ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin", new Object[0]),errorBook);
                                    }
                                    // Duplicate numbers collapse in the set. Accounts are looked
                                    // up across the whole dimension, and for BGMD or BG models
                                    // those whose dataset is not among the business model's
                                    // datasets are dropped and so reported as missing. The list is
                                    // filled only when every number was found: as given for an
                                    // ungrouped rule, or expanded to leaf members for a group
                                    // rule. Example: "6601,6602,6601" with 6602 missing reports
                                    // 6602 and leaves the list empty.
                                    String[] accountNums = accountNum.split(",");
                                    if(accountNums.length >0){
                                        Set<String> accountNumSet = new HashSet<>(accountNums.length);
                                        accountNumSet.addAll(Arrays.asList(accountNums));
                                        List<Long> datasetIds =  BusinessModelServiceHelper.getInstance().queryDataSetIds(bussModelId);
                                        List<Member> accounts = modelCacheHelper.getMembers(accountDimension,null,accountNumSet);
                                        if(accounts.isEmpty()){
                                            recordErroTip(errorRowNext,ResManager.loadResFormat("体系内没有以下科目成员:%1;", "RuleControlImportPlugin_59", "epm-eb-formplugin", new Object[]{StringUtils.join(accountNumSet, ",")}),errorBook);
                                        }
                                        if(bgmdOrBgModelFlag){
                                            accounts.removeIf(e -> !datasetIds.contains(e.getDatasetId()));
                                        }
                                        // 科目编码与科目map
                                        Map<String,Member> accountMap = accounts.stream().collect(
                                                Collectors.toMap(BaseCache::getNumber,
                                                        Function.identity(),
                                                        (key1, key2) -> key2));// 合法的的科目成员Map

                                        // Taken before missing numbers are removed; an equal size
                                        // afterwards means every number was found.
                                        int accountSize =  accountNumSet.size();
                                        Set<String> noExistSet = new HashSet<>(accountNumSet.size());
                                        for (String account : accountNumSet) {
                                           if(!accountMap.containsKey(account)){
                                                noExistSet.add(account);
                                           }
                                        }
                                        accountNumSet.removeAll(noExistSet);
                                        if(noExistSet .size()>0){
                                            String noExistAccount = StringUtils.join(noExistSet, ",");
                                            if(bgmdOrBgModelFlag){
                                                recordErroTip(errorRowNext,getNoExistAccountCnByBgm()+noExistAccount+";",errorBook);
                                            }
                                            if(ebModelFlag){
                                                recordErroTip(errorRowNext,getNoExistAccountCnByEb()+noExistAccount+";",errorBook);
                                            }
                                        }
                                        if(accountNumSet.size() == accountSize){
                                            if(StringUtils.isBlank(saveIm.getGroupName())){
                                                accountMemberList.addAll(accounts);
                                            }else{
                                                for (Member account : accounts) {
                                                    List<Member> accountLeaf = account.getLeaf();
                                                    accountMemberList.addAll(accountLeaf);
                                                }
                                            }
                                        }
                                        // Leaf expansion of overlapping parents can repeat
                                        // members; distinct keeps one of each.
                                        accountMemberList = accountMemberList.stream().distinct().collect(Collectors.toList());
                                    }
                                    //分组控制
                                    saveIm.setAccountMemberList(accountMemberList);
                                }
                                //自定义维度id与维度成员id的映射
                                Map<String,List<String>> userDefinedIdMap = new HashMap<>(16);
                                //表头行
                                Row threeRow = firstSheet.getRow(3);
                                List<OboMemberRangePojo> oboMemberRanges = new ArrayList<>(16);//逐一分组范围
                                // Walks the dimension columns in header order, reading the
                                // header's number cell to find the dimension and the same column
                                // of the data row for member numbers. Every branch advances
                                // colNumber by two per pair, including skipped ones, so the period
                                // column comes next after the loop. Headers without '#' and '.',
                                // or naming a dimension unknown to the model, are skipped
                                // silently.
                                if(userDefinedDimNumberSet.size()>0){
                                    for (int i = 0; i < userDefinedDimNumberSet.size(); i++) {
                                        List<String> userDefinedMemIdList = new ArrayList<>(16); //保存自定义维度的成员
                                        Dimension userDefinedDim = null;
                                        colNumber++;
                                        currentCell = threeRow.getCell(colNumber);
                                        String userDefinedDimNum =  getCellValue(currentCell);
                                        if(StringUtils.isNotBlank(userDefinedDimNum)){
                                            // Meeting the period header stops the loop with
                                            // colNumber already on that column.
                                            if(userDefinedDimNum.equalsIgnoreCase(getPeriodClassifyCn())){
                                                break;
                                            }
                                            if(!userDefinedDimNum.endsWith("number")){
                                                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin", new Object[0]));
                                            }
                                            // Example: the header "Department#D01.number" yields
                                            // the dimension number "D01".
                                            int start = userDefinedDimNum.indexOf("#");
                                            int end = userDefinedDimNum.indexOf(".");
                                            if(start == -1 || end ==-1){
                                                colNumber++;
                                                continue;
                                            }
                                            userDefinedDimNum = userDefinedDimNum.substring(start+1,end);
                                            userDefinedDim = dimensionMapByNum.get(userDefinedDimNum);
                                            if(userDefinedDim == null){
                                                colNumber++;
                                                continue;
                                            }
                                            currentCell = row.getCell(colNumber);
                                            String userDefinedDimNumStr =  getCellValue(currentCell);
                                            if(StringUtils.isNotBlank(userDefinedDimNumStr)){
                                                String[] userDefinedNums = userDefinedDimNumStr.split(",");
                                                //逐一分组维度特殊判断
                                                if(StringUtils.isNotBlank(groupName) && !oboDimErrorFlag && oboDimIds.contains(userDefinedDim.getId())){
                                                    // Range path: only for a group rule whose obo
                                                    // dimensions had no conflict, and only for this
                                                    // row's obo dimensions. Each entry is
                                                    // "memberNumber#range", where range must parse to
                                                    // the index of RangeEnum.ALL or ALL_DETAIL; members
                                                    // are found in any view. These members feed
                                                    // oboMemberRanges and are not added to
                                                    // userDefinedIdMap.
                                                    String number ="";Member oboMember = null;
                                                    String range = "";
                                                    Set<String> noExistSet = new HashSet<>(userDefinedNums.length);
                                                    for (String oboMemRange : userDefinedNums) {
                                                        if(!oboMemRange.contains("#")){
                                                            recordErroTip(errorRowNext,ResManager.loadResFormat("%1维度的成员%2未按维度成员编码#维度成员范围编码的格式填写逐一成员分组的维度成员及范围;", "RuleControlImportPlugin_90", "epm-eb-formplugin", new Object[]{userDefinedDim.getName(),oboMemRange}),errorBook);
                                                        }else{
                                                            String[] numberAndRange = oboMemRange.split("#");
                                                            number = numberAndRange[0];
                                                            // A trailing '#' leaves range empty, which fails
                                                            // parsing and is reported like an out-of-range
                                                            // value.
                                                            range = numberAndRange.length > 1 ? numberAndRange[1] : "";
                                                            int rangeIndex;
                                                            try {
                                                                rangeIndex = Integer.parseInt(range);
                                                            } catch (NumberFormatException nfe) {
                                                                recordErroTip(errorRowNext,ResManager.loadResFormat("%1的范围不在允许范围内;", "RuleControlImportPlugin_96", "epm-eb-formplugin", new Object[]{number}),errorBook);
                                                                continue;
                                                            }
                                                            if(rangeIndex != RangeEnum.ALL.getIndex() && rangeIndex != RangeEnum.ALL_DETAIL.getIndex()){
                                                                recordErroTip(errorRowNext,ResManager.loadResFormat("%1的范围不在允许范围内;", "RuleControlImportPlugin_96", "epm-eb-formplugin", new Object[]{number}),errorBook);
                                                                continue;
                                                            }
                                                            oboMember = modelCacheHelper.getMemberByAnyView(userDefinedDim.getNumber(),number);
                                                            if(oboMember != null){
                                                                oboMemberRanges.add(new OboMemberRangePojo(oboMember.getId(),oboMember.getNumber(),oboMember.getName(),range,userDefinedDim.getId()));
                                                            }else{
                                                                noExistSet.add(number);
                                                            }

                                                        }
                                                    }
                                                    if(noExistSet .size()>0){
                                                        String noExistOboMember = StringUtils.join(noExistSet, ",");
                                                        if(bgmdOrBgModelFlag){
                                                            recordErroTip(errorRowNext,getNoExistOboMemberCnByBgm()+noExistOboMember+";",errorBook);
                                                        }
                                                        if(ebModelFlag){
                                                            recordErroTip(errorRowNext,getNoExistOboMemberCnByEb()+noExistOboMember+";",errorBook);
                                                        }

                                                    }

                                                }else{
                                                    // For a group rule, members may only be given for
                                                    // regular group dimensions; any other dimension
                                                    // column is reported and skipped.
                                                    if(StringUtils.isNotBlank(groupName) && !groupDimIds.contains(userDefinedDim.getId())){
                                                        recordErroTip(errorRowNext,ResManager.loadResFormat("已填写维度成员的维度%1不在分组维度内;", "RuleControlImportPlugin_91", "epm-eb-formplugin", new Object[]{userDefinedDim.getName()}),errorBook);
                                                        colNumber++;
                                                        continue;
                                                    }
                                                    Set<String> userDefinedNumSet = new HashSet<>(userDefinedNums.length);
                                                    userDefinedNumSet.addAll(Arrays.asList(userDefinedNums));
                                                    // The business model's view for this dimension, or 0
                                                    // when none is mapped.
                                                    Long viewId= viewIds.get(userDefinedDimNum) == null? 0L:viewIds.get(userDefinedDimNum);
                                                    List<Member>  memDys = modelCacheHelper.getMembers(userDefinedDim, viewId, userDefinedNumSet);
                                                    //维度成员为空，提示填写
                                                    if(memDys.isEmpty() && userDefinedNumSet.size() > 0){
                                                        recordErroTip(errorRowNext,ResManager.loadResFormat("该体系或默认维度视图下没有以下自定义维度成员:%1;", "RuleControlImportPlugin_64", "epm-eb-formplugin", new Object[]{StringUtils.join(userDefinedNumSet, ",")}),errorBook);
                                                    }

                                                    // As with accounts, members are used only when every
                                                    // number was found. An ungrouped rule accepts a
                                                    // single member, so "A,B" is rejected even if both
                                                    // exist. A group rule expands each member to leaves,
                                                    // through the dimension view for BGMD or BG models
                                                    // and through cached member leaves for EB models.
                                                    if(!memDys .isEmpty() ) {
                                                        //计算这个自定义维度下拥有的成员id或者打平
                                                        Map<String, Member> userDefinedMap = memDys.stream().collect(
                                                                Collectors.toMap(BaseCache::getNumber,
                                                                        Function.identity(),
                                                                        (key1, key2) -> key2));// 合法的自定义维度成员Map
                                                        int userDefinedSize = userDefinedNumSet.size();
                                                        Set<String> noExistSet = new HashSet<>(userDefinedNumSet.size());
                                                        for (String userDefined : userDefinedNumSet) {
                                                            if(!userDefinedMap.containsKey(userDefined)){
                                                                noExistSet.add(userDefined);
                                                            }
                                                        }
                                                        userDefinedNumSet.removeAll(noExistSet);
                                                        if(noExistSet .size()>0){
                                                            String noExistUserDefined = StringUtils.join(noExistSet, ",");
                                                            String userDefinedDimName = modelCacheHelper.getDimension(userDefinedDimNum).getName();
                                                            if(bgmdOrBgModelFlag){
                                                                recordErroTip(errorRowNext,getImportCn() +userDefinedDimName+ getNoExistCnByBgm()+noExistUserDefined+";",errorBook);
                                                            }
                                                            if(ebModelFlag){
                                                                recordErroTip(errorRowNext,getImportCn() +userDefinedDimName+getNoExistCnByEb()+noExistUserDefined+";",errorBook);
                                                            }

                                                        }
                                                        if(userDefinedNumSet.size() == userDefinedSize){
                                                            if(StringUtils.isBlank(saveIm.getGroupName())){
                                                                if(userDefinedNumSet.size() > 1){
                                                                    recordErroTip(errorRowNext,ResManager.loadKDString("新增控制方式自定义维度成员不能大于一;", "RuleControlImportPlugin_52", "epm-eb-formplugin", new Object[0]),errorBook);
                                                                }else{
                                                                    for (String userDefinedNum : userDefinedNumSet) {
                                                                        Member userDefined=userDefinedMap.get(userDefinedNum);
                                                                        userDefinedMemIdList.add(IDUtils.toString(userDefined.getId()));
                                                                    }
                                                                }
                                                            }else{
                                                                if(bgmdOrBgModelFlag){
                                                                    userDefinedMemIdList = getViewMemberLeafIds(userDefinedDim,memDys,viewId,userDefinedNumSet);
                                                                }
                                                                if(ebModelFlag){
                                                                    for (String userDefinedNum : userDefinedNumSet) {
                                                                        Member userDefined=userDefinedMap.get(userDefinedNum);
                                                                        List<Member> leaf = userDefined.getLeaf();
                                                                        userDefinedMemIdList.addAll(leaf.stream().map(e -> IDUtils.toString(e.getId())).collect(Collectors.toList()));
                                                                    }
                                                                }
                                                                userDefinedMemIdList = userDefinedMemIdList.stream().distinct().collect(Collectors.toList());
                                                            }

                                                        }
                                                    }
                                                    // The entry is stored even when the list stayed
                                                    // empty, so the group checks below still see this
                                                    // dimension as having no members.
                                                    userDefinedIdMap.put(userDefinedDim.getId().toString(),userDefinedMemIdList);
                                                }
                                            }
                                            colNumber++;
                                        }else{
                                            colNumber++;
                                        }
                                    }
                                }
                                //逐一分组维度成员范围
                                saveIm.setOboMemberRanges(oboMemberRanges);
                                // Group rule consistency: every regular group dimension needs
                                // members, any dimension with members must be a group dimension,
                                // and an obo dimension switches on its member range when at least
                                // one range was read for it.
                                if(StringUtils.isNotBlank(groupName)){
                                    //分组维度是否都有值
                                    List<String> notMembersGroupDim = new ArrayList<>(16);
                                    for (Long groupDimId : groupDimIds) {
                                        if(CollectionUtils.isEmpty(userDefinedIdMap.get(IDUtils.toString(groupDimId)))){
                                            notMembersGroupDim.add(modelCacheHelper.getDimension(groupDimId).getNumber());
                                        }
                                    }
                                    if(CollectionUtils.isNotEmpty(notMembersGroupDim)){
                                        String notMembersGroupDimJoin = StringUtils.join(notMembersGroupDim, ",");
                                        recordErroTip(errorRowNext,ResManager.loadResFormat("分组维度%1未填写维度成员;", "RuleControlImportPlugin_87", "epm-eb-formplugin", new Object[]{notMembersGroupDimJoin}),errorBook);
                                    }
                                    //判断填写维度成员是否在分组维度内
                                    for (Map.Entry<String, List<String>> entry : userDefinedIdMap.entrySet()) {
                                        Long userDefinedDimId = IDUtils.toLong(entry.getKey());
                                        List<String> userDefinedMemberNumbers = entry.getValue();
                                        if(CollectionUtils.isNotEmpty(userDefinedMemberNumbers) && !groupDimIds.contains(userDefinedDimId)){
                                            recordErroTip(errorRowNext,ResManager.loadKDString("分组维度与分组维度成员未一一对应，请检查;", "RuleControlImportPlugin_88", "epm-eb-formplugin", new Object[0]),errorBook);
                                        }
                                    }
                                    // Ranges are grouped by getOboDim and matched against each obo
                                    // group dimension's getGroupDim.
                                    Map<Long, List<OboMemberRangePojo>> grpOboMemberRangeMap = oboMemberRanges.stream().collect(Collectors.groupingBy(k -> k.getOboDim()));
                                    for (GroupDimensionPojo groupDimension : groupDimensions) {
                                        if(groupDimension.getOboDim() && CollectionUtils.isNotEmpty(grpOboMemberRangeMap.get(groupDimension.getGroupDim()))){
                                            //逐一分组维度填写了成员范围时启用成员范围
                                            groupDimension.setMemberRange(true);
                                        }
                                    }

                                }
                                // 明细期间分类
                                currentCell = row.getCell(colNumber);
                                if(currentCell == null || CellType.BLANK.equals(currentCell.getCellType())){
                                    recordErroTip(errorRowNext,ResManager.loadKDString("明细期间分类不能为空;", "RuleControlImportPlugin_26", "epm-eb-formplugin", new Object[0]),errorBook);
                                }else{
                                    if (!CellType.STRING.equals(modelNumCell.getCellType()) && !CellType.NUMERIC.equals(modelNumCell.getCellType())) {
                                        recordErroTip(errorRowNext, ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin", new Object[0]), errorBook);
                                    }
                                }
                                String periodClassify = getCellValue(currentCell);

                                RulePeriodClassifyEnum rulePeriodClassifyEnum = null;
                                // The comparison with the model's classification ignores case; a
                                // mismatch is reported, and the pairing check with the control
                                // type is then skipped.
                                boolean modelPeriodClassifyFlag = modelPeriodClassify.equalsIgnoreCase(periodClassify);
                                if(StringUtils.isNotBlank(periodClassify)) {
                                    if (!modelPeriodClassifyFlag) {
                                        recordErroTip(errorRowNext,ResManager.loadKDString("明细期间分类需与体系的一致，请确认;", "RuleControlImportPlugin_63", "epm-eb-formplugin", new Object[0]),errorBook);
                                    }
                                    if(periodClassify.indexOf('\n')>=0 || periodClassify.indexOf('\r')>=0){
                                        recordErroTip(errorRowNext,ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin", new Object[0]),errorBook);
                                    }
                                    if(StringUtils.isNotBlank(periodClassify) ){
                                        // An unknown name is reported and stored as an empty
                                        // string; the row is not saved because of the error.
                                        rulePeriodClassifyEnum= RulePeriodClassifyEnum.valueOfName(periodClassify);
                                        if(rulePeriodClassifyEnum == null){
                                            recordErroTip(errorRowNext,ResManager.loadKDString("未定义的明细期间分类;", "RuleControlImportPlugin_27", "epm-eb-formplugin", new Object[0]),errorBook);
                                        }
                                        saveIm.setPeriodClassify(rulePeriodClassifyEnum != null ? rulePeriodClassifyEnum.getIndex() : "");
                                    }
                                }
                                // 控制方式
                                colNumber++;
                                currentCell = row.getCell(colNumber);
                                if(currentCell == null || CellType.BLANK.equals(currentCell.getCellType())){
                                    recordErroTip(errorRowNext,ResManager.loadKDString("控制方式不能为空;", "RuleControlImportPlugin_28", "epm-eb-formplugin", new Object[0]),errorBook);
                                }else{
                                    if (!CellType.STRING.equals(modelNumCell.getCellType()) && !CellType.NUMERIC.equals(modelNumCell.getCellType())) {
                                        recordErroTip(errorRowNext, ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin", new Object[0]), errorBook);
                                    }
                                }
                                String controlType = getCellValue(currentCell);
                                RuleControlTypeEnum ruleControlTypeEnum = null;
                                if(StringUtils.isNotBlank(controlType)) {
                                    if(controlType.indexOf('\n')>=0 || controlType.indexOf('\r')>=0){
                                        recordErroTip(errorRowNext,ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin", new Object[0]),errorBook);
                                    }
                                    if(StringUtils.isNotEmpty(controlType)){
                                        // An unknown control type name is reported and stored as
                                        // an empty string.
                                        ruleControlTypeEnum= RuleControlTypeEnum.valueOfName(controlType);
                                        if(ruleControlTypeEnum == null){
                                            recordErroTip(errorRowNext,ResManager.loadKDString("未定义的控制方式;", "RuleControlImportPlugin_29", "epm-eb-formplugin", new Object[0]),errorBook);

                                        }
                                        saveIm.setControlType(ruleControlTypeEnum != null ? ruleControlTypeEnum.getIndex() : "");
                                    }
                                }
                                //判断明细期间分类和控制方式的对应关系
                                if (rulePeriodClassifyEnum != null && ruleControlTypeEnum != null && modelPeriodClassifyFlag) {
                                    // Allowed control types per classification: month allows every
                                    // RuleControlTypeEnum value; quarter allows CONTROL_QUARTER,
                                    // CONTROL_YEAR, TOTAL_QUARTER and CONTROL_HALF_YEAR; half year
                                    // allows CONTROL_HALF_YEAR and CONTROL_YEAR.
                                    if(RulePeriodClassifyEnum.IS_DETAIL_TO_MONTH.getName().equalsIgnoreCase(periodClassify)){

                                        List<String> controlTypeList = new ArrayList<>(16);
                                        for (RuleControlTypeEnum ruleControlTypeEnum1 : RuleControlTypeEnum.values()) {
                                            controlTypeList.add(ruleControlTypeEnum1.getName());
                                        }
                                        if(!controlTypeList.contains(controlType)){
                                            recordErroTip(errorRowNext,ResManager.loadKDString("明细期间分类和控制方式的对应关系不对;", "RuleControlImportPlugin_30", "epm-eb-formplugin", new Object[0]),errorBook);
                                        }

                                    }
                                    if (RulePeriodClassifyEnum.IS_DETAIL_TO_QUARTER.getName().equalsIgnoreCase(periodClassify)) {
                                        List<String> controlTypeList = new ArrayList<>(16);
                                        controlTypeList.add(RuleControlTypeEnum.CONTROL_QUARTER.getName());
                                        controlTypeList.add(RuleControlTypeEnum.CONTROL_YEAR.getName());
                                        controlTypeList.add(RuleControlTypeEnum.TOTAL_QUARTER.getName());
                                        controlTypeList.add(RuleControlTypeEnum.CONTROL_HALF_YEAR.getName());
                                        if(!controlTypeList.contains(controlType)){
                                            recordErroTip(errorRowNext,ResManager.loadKDString("明细期间分类和控制方式的对应关系不对;", "RuleControlImportPlugin_30", "epm-eb-formplugin", new Object[0]),errorBook);
                                        }
                                    }

                                    if (RulePeriodClassifyEnum.IS_DETAIL_TO_HALF_YEAR.getName().equalsIgnoreCase(periodClassify)) {
                                        List<String> controlTypeList = new ArrayList<>(16);
                                        controlTypeList.add(RuleControlTypeEnum.CONTROL_HALF_YEAR.getName());
                                        controlTypeList.add(RuleControlTypeEnum.CONTROL_YEAR.getName());
                                        if(!controlTypeList.contains(controlType)){
                                            recordErroTip(errorRowNext,ResManager.loadKDString("明细期间分类和控制方式的对应关系不对;", "RuleControlImportPlugin_30", "epm-eb-formplugin", new Object[0]),errorBook);
                                        }

                                    }
                                }
                                // 柔性系数
                                colNumber++;
                                currentCell = row.getCell(colNumber);
                                if(currentCell == null || CellType.BLANK.equals(currentCell.getCellType())){
                                    recordErroTip(errorRowNext,ResManager.loadKDString("柔性系数不能为空;", "RuleControlImportPlugin_31", "epm-eb-formplugin", new Object[0]),errorBook);
                                }
                                String coefficient = getCellValue(currentCell);

                                if(StringUtils.isNotBlank(coefficient)){
                                    if(coefficient.indexOf('\n')>=0 || coefficient.indexOf('\r')>=0){
                                        recordErroTip(errorRowNext,ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin", new Object[0]),errorBook);
                                    }
                                    BigDecimal coefficientBd=null;
                                    try{
                                        // The text is parsed as a BigDecimal and rounded to two
                                        // places HALF_UP before the range check, which accepts
                                        // values above 0 up to 9.99. Examples: "9.994" becomes
                                        // 9.99 and passes, "9.995" becomes 10.00 and fails,
                                        // "0.004" becomes 0.00 and fails. The raw text, not the
                                        // rounded value, is stored.
                                        coefficientBd = new BigDecimal(coefficient);
                                        coefficientBd =coefficientBd.setScale(2,RoundingMode.HALF_UP);
                                        if(coefficientBd.equals(BigDecimal.ZERO)){
                                            recordErroTip(errorRowNext,ResManager.loadKDString("请按要求检查柔性系数的数据合规性;", "RuleControlImportPlugin_97", "epm-eb-formplugin", new Object[0]),errorBook);
                                        }else {
                                            if(coefficientBd.compareTo(new BigDecimal("9.99")) > 0 || coefficientBd.compareTo(BigDecimal.ZERO) <= 0){
                                                recordErroTip(errorRowNext,ResManager.loadKDString("请按要求检查柔性系数的数据合规性，范围大于0小于10且只能保留两位小数;", "RuleControlImportPlugin_53", "epm-eb-formplugin", new Object[0]),errorBook);
                                            }
                                            saveIm.setCoefficient(coefficient);
                                        }
                                    }catch (Exception e){
                                        // Non-numeric text throws NumberFormatException and is
                                        // reported as a request for a number.
                                        log.error(e);
                                        recordErroTip(errorRowNext,ResManager.loadKDString("柔性系数请输入数字型的内容。", "RuleControlImportPlugin_75", "epm-eb-formplugin", new Object[0]),errorBook);
                                    }


                                }
                                // 是否允许超预算
                                colNumber++;
                                currentCell = row.getCell(colNumber);
                                if(currentCell == null || CellType.BLANK.equals(currentCell.getCellType())){
                                    recordErroTip(errorRowNext,ResManager.loadKDString("是否允许超预算不能为空;", "RuleControlImportPlugin_32", "epm-eb-formplugin", new Object[0]),errorBook);
                                }else{
                                    if (!CellType.STRING.equals(modelNumCell.getCellType()) && !CellType.NUMERIC.equals(modelNumCell.getCellType())) {
                                        recordErroTip(errorRowNext, ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin", new Object[0]), errorBook);
                                    }
                                }
                                String isBeyond =getCellValue(currentCell);
                                if(StringUtils.isNotBlank(isBeyond)){
                                    if(isBeyond.indexOf('\n')>=0 || isBeyond.indexOf('\r')>=0){
                                        recordErroTip(errorRowNext,ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin", new Object[0]),errorBook);
                                    }
                                    List<String> isBeyondList = new ArrayList<>(16);
                                    isBeyondList.add(getYesCn());
                                    isBeyondList.add(getNoCn());
                                    // Matching is exact against the localized yes and no texts;
                                    // anything else is reported.
                                    if(isBeyondList.contains(isBeyond)){
                                        saveIm.setIsBeyond(isBeyond.equalsIgnoreCase(getYesCn()) ? "1" : (isBeyond.equalsIgnoreCase(getNoCn()) ? "0" :""));
                                    }else{
                                        recordErroTip(errorRowNext,ResManager.loadKDString("是否允许超预算只允许填是或者否;", "RuleControlImportPlugin_42", "epm-eb-formplugin", new Object[0]),errorBook);
                                    }
                                }

                                //组织范围
                                colNumber++;
                                currentCell = row.getCell(colNumber++);
                                List<Member> orgRangeMemberList =new ArrayList<>(16);
                                String orgRangeNum =  getCellValue(currentCell);
                                List<OrgMemberDto> orgMemberDtos = new ArrayList<>(16);
                                Dimension orgRangeDimension = dimensionMapByNum.get(ENTITY);// 组织维度
                                // View id for the organisation dimension from the business model,
                                // or 0 for EB models or an unmapped dimension.
                                Long viewId = viewIds.get(orgRangeDimension.getNumber()) == null ? 0L : viewIds.get(orgRangeDimension.getNumber());


                                // Organisation numbers follow the same all-or-nothing rule as
                                // accounts but are looked up in the view. Each found member
                                // becomes both a range member and an OrgMemberDto of kind "1"
                                // carrying the view id.
                                if(StringUtils.isNotBlank(orgRangeNum)) {
                                    String[] orgRangeNums = orgRangeNum.split(",");
                                   if(orgRangeNums.length >0){
                                       Set<String> orgRangeNumSet = new HashSet<>(orgRangeNums.length);
                                       orgRangeNumSet.addAll(Arrays.asList(orgRangeNums));
                                       List<Member>  memDys = modelCacheHelper.getMembers(orgRangeDimension, viewId, orgRangeNumSet);
                                       //维度成员为空，提示填写
                                       if(memDys.isEmpty() && orgRangeNumSet.size() > 0){
                                           recordErroTip(errorRowNext,ResManager.loadResFormat("该体系或默认维度视图下没有以下组织成员:%1;", "RuleControlImportPlugin_65", "epm-eb-formplugin", new Object[]{StringUtils.join(orgRangeNumSet, ",")}),errorBook);
                                       }

                                       if(!memDys .isEmpty() ) {
                                           Map<String, Member> orgRangeMap = memDys.stream().collect(Collectors
                                                   .toMap(BaseCache::getNumber,Function.identity(),(key1, key2) -> key2));// 合法的组织成员Map
                                           int orgRangeSize = orgRangeNumSet.size();

                                           Set<String> noExistSet = new HashSet<>(orgRangeNumSet.size());
                                           for (String orgRange : orgRangeNumSet) {
                                               if(!orgRangeMap.containsKey(orgRange)){
                                                   noExistSet.add(orgRange);
                                               }
                                           }
                                           orgRangeNumSet.removeAll(noExistSet);
                                           if(noExistSet .size()>0){
                                               String noExistAccount = StringUtils.join(noExistSet, ",");
                                               if(bgmdOrBgModelFlag){
                                                   recordErroTip(errorRowNext,getNoExistEntityCnByBgm()+noExistAccount+";",errorBook);
                                               }
                                               if(ebModelFlag){
                                                   recordErroTip(errorRowNext,getNoExistEntityCnByEb()+noExistAccount+";",errorBook);
                                               }
                                           }
                                           if(orgRangeNumSet.size() == orgRangeSize){
                                               for (Member memDy : memDys) {
                                                   orgRangeMemberList.add(memDy);
                                                   orgMemberDtos.add(new OrgMemberDto(memDy.getId(),memDy.getNumber(),memDy.getName(),"1",viewId));//组织范围ID
                                               }
                                           }
                                       }
                                   }
                                    // Set only when the column has text; a blank column leaves the
                                    // pojo's range as it was.
                                    saveIm.setOrgRangeList(orgRangeMemberList);
                                }
                                colNumber++;
                                currentCell = row.getCell(colNumber++);
                                String propNum = getCellValue(currentCell);
                                // Entries are "propertyNumber!valueNumber" or a bare value number.
                                // A bare value is tried against every property of the organisation
                                // dimension, so one entry can add several DTOs of kind "2" when
                                // several properties share that value number. Entries matching
                                // nothing are reported together, joined by "、".
                                if (StringUtils.isNotBlank(propNum)) {
                                    MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
                                    Set<String> proNums = Arrays.stream(propNum.split(",")).collect(Collectors.toSet());
                                    List<String> notFoundPro = new ArrayList<>(16);
                                    for (String pro : proNums) {
                                        Boolean hasProp = false;
                                        // 属性编码!属性值编码
                                        if (pro.contains("!")) {
                                             // Only the first two '!'-separated parts are used.
                                             CustomPropertyValue propValue = propCache.getPropertyValue(orgRangeDimension.getNumber(), pro.split("!")[0], pro.split("!")[1]);
                                            if (propValue != null) {
                                                hasProp = true;
                                                orgMemberDtos.add(new OrgMemberDto(propValue.getId(), propValue.getNumber(), propValue.getName(), "2",viewId));//组织ID 2组织属性
                                            }
                                        } else {
                                            // 仅属性值编码，在组织维度的所有属性中查找
                                            List<CustomProperty>  propertiesDim = propCache.getPropertiesByDim(orgRangeDimension.getId());
                                            for (CustomProperty customProperty : propertiesDim) {
                                                CustomPropertyValue propValue = propCache.getPropertyValue(orgRangeDimension.getNumber(), customProperty.getNumber(), pro);
                                                if (propValue != null) {
                                                    hasProp = true;
                                                    orgMemberDtos.add(new OrgMemberDto(propValue.getId(), propValue.getNumber(), propValue.getName(), "2",viewId));//组织ID 2组织属性
                                                }
                                            }
                                        }

                                        if (!hasProp) {
                                            notFoundPro.add(pro);
                                        }
                                    }
                                    if (!notFoundPro.isEmpty()){
                                        recordErroTip(errorRowNext, ResManager.loadResFormat("未找到属性：%s。", "RuleControlImportPlugin_80", "epm-eb-formplugin",
                                                new Object[]{StringUtils.join(notFoundPro, "、")}),errorBook);
                                    }
                                }
                                // Set for every row, possibly empty; saveRuleControlData copies
                                // these DTOs into getDtoMembers.
                                saveIm.setOrgMember(orgMemberDtos);
                                //跳过两列
                                colNumber++;
                                colNumber++;
                                //分组控制维度
                                currentCell = row.getCell(colNumber);
                                String curGroupMemberStr = getCellValue(currentCell);
                                // Combinations such as "6601#A#B" list an account first, then
                                // members of the regular group dimensions in userDefinedDimIdList
                                // order. Example: with the list [d3, d5, d8] and group dimensions
                                // d5 and d8, position 0 is Account, 1 is d5 and 2 is d8, giving
                                // [id(6601), id(A), id(B)]. Members are found in any view.
                                if(StringUtils.isNotBlank(groupName) && StringUtils.isNotBlank(curGroupMemberStr)){
                                    //分组维度位置下标和维度编码
                                    Map<Integer,String> groupDimMap = new HashMap<>(16);
                                    groupDimMap.put(0,accountDimension.getNumber());
                                    int groupIndex = 1;
                                    Long userDefinedDimId = 0L;
                                    for (String userDefinedDimIdStr : userDefinedDimIdList) {
                                        userDefinedDimId = IDUtils.toLong(userDefinedDimIdStr);
                                        if(groupDimIds.contains(userDefinedDimId)){
                                            groupDimMap.put(groupIndex++,modelCacheHelper.getDimension(userDefinedDimId).getNumber());
                                        }
                                    }
                                    //获取分组维度内成员组合
                                    List<List<Long>> curGroupMemberIds = new ArrayList<>(16);
                                    String[] curGroupMembers = curGroupMemberStr.split(",");
                                    String number = "";boolean notExist = false;String notExistNumber = "";
                                    // Collects the distinct accounts at position 0; on success
                                    // they replace the account list read earlier.
                                    Set<Member> groupAccountSet = new HashSet<>(16);
                                    for (String curGroupMember : curGroupMembers) {
                                        List<Long> curGroupMemberId = new ArrayList<>(16);
                                        // After a combination with a missing member, the remaining
                                        // combinations are not read; only the last missing number
                                        // in that combination is reported.
                                        if(notExist){
                                            break;
                                        }
                                        String[] numberArray = curGroupMember.split("#");
                                        for (int i = 0; i < numberArray.length; i++) {
                                            number =numberArray[i];
                                            Member member = modelCacheHelper.getMemberByAnyView(groupDimMap.get(i), number);
                                            if(member == null){
                                                notExist = true;
                                                notExistNumber = number;
                                            }else{
                                                if(i == 0){
                                                    groupAccountSet.add(member);
                                                }
                                                curGroupMemberId.add(member.getId());
                                            }
                                        }
                                        // A combination with a missing member is still added, but
                                        // nothing is stored because the row is then in error.
                                        curGroupMemberIds.add(curGroupMemberId);
                                    }
                                    if(notExist){
                                        recordErroTip(errorRowNext,ResManager.loadResFormat("分组维度组合编码中%1成员不存在;", "RuleControlImportPlugin_89", "epm-eb-formplugin", new Object[]{notExistNumber}),errorBook);
                                    }else{
                                        saveIm.setCurGroupMemberIds(curGroupMemberIds);
                                        saveIm.setAccountMemberList(new ArrayList<>(groupAccountSet));
                                    }
                                }

                                // 说明
                                colNumber++;
                                currentCell = row.getCell(colNumber);
                                String illustrate = getCellValue(currentCell);
                                // A blank description is stored as ""; more than 255 characters is
                                // an error.
                                if(!StringUtils.isNotBlank(illustrate)){
                                    illustrate="";
                                }
                                if(illustrate.length() > 255){
                                    recordErroTip(errorRowNext,ResManager.loadKDString("说明的字数不能超过255个字符。", "RuleControlImportPlugin_76", "epm-eb-formplugin", new Object[0]),errorBook);
                                }

                                saveIm.setIllustrate(illustrate);
                                // 生效日期
                                colNumber++;
                                currentCell = row.getCell(colNumber);
                                Date effectiveDate = null;
                                if(currentCell != null ){
                                    // Non-text cells formatted as dates are converted through
                                    // POI's DateUtil, and a zero or negative serial leaves the
                                    // date unset. Other cells are parsed as text in yyyy/MM/dd
                                    // form, and a ParseException there aborts the whole file with
                                    // the date-format message.
                                    if (!CellType.STRING.equals(currentCell.getCellType()) && DateUtil.isCellDateFormatted(currentCell)) {
                                        double dateValue = currentCell.getNumericCellValue();
                                        if (dateValue > 0) {
                                            effectiveDate = DateUtil.getJavaDate(dateValue);
                                             saveIm.setEffectiveDate(effectiveDate);
                                        }
                                    } else {
                                        String dateText = getCellValue(currentCell);
                                        if(StringUtils.isNotBlank(dateText)){
                                            effectiveDate = DateTimeUtils.parseDate(dateText,"yyyy/MM/dd");
                                            saveIm.setEffectiveDate(effectiveDate);
                                        }
                                    }

                                }

                                // 失效日期
                                colNumber++;
                                currentCell = row.getCell(colNumber);
                                Date invalidDate = null;
                                if(currentCell != null ){
                                    if (!CellType.STRING.equals(currentCell.getCellType()) && DateUtil.isCellDateFormatted(currentCell)) {
                                        double dateValue = currentCell.getNumericCellValue();
                                        if (dateValue > 0) {
                                            invalidDate = DateUtil.getJavaDate(currentCell.getNumericCellValue());
                                             saveIm.setInvalidDate(invalidDate);
                                        }
                                    } else {
                                        String dateText = getCellValue(currentCell);
                                        if(StringUtils.isNotBlank(dateText)){
                                            invalidDate = DateTimeUtils.parseDate(dateText,"yyyy/MM/dd");
                                            saveIm.setInvalidDate(invalidDate);
                                        }
                                    }

                                }
                                // An invalid date without an effective date is dropped rather than
                                // reported.
                                boolean effectiveDateBlankFlag = effectiveDate == null && invalidDate != null;
                                if(effectiveDateBlankFlag){
                                    saveIm.setInvalidDate(null);
                                }

                                // Compared as local dates in the server's default zone, so equal
                                // days pass and only an effective date later than the invalid date
                                // is an error.
                                if(effectiveDate != null && invalidDate != null){
                                    ZoneId zoneId = ZoneId.systemDefault();
                                    LocalDate effectiveLocalDate = effectiveDate.toInstant().atZone(zoneId).toLocalDate();
                                    LocalDate invalidLocalDate = invalidDate.toInstant().atZone(zoneId).toLocalDate();
                                    if(effectiveLocalDate.isAfter(invalidLocalDate)) {
                                        recordErroTip(errorRowNext,ResManager.loadKDString("生效日期晚于失效日期;", "RuleControlImportPlugin_35", "epm-eb-formplugin", new Object[0]),errorBook);
                                    }
                                }


                                // 保存数据
                                getDtoMembers.clear();
                                // getDtoMembers was cleared just before, so getCheckedOrg reflects
                                // only this row.
                                List<String> errorList = new ArrayList<>(16);
                                // saveRuleControlData runs only for rows with no recorded error.
                                // Its validation messages are recorded on the same mirrored row,
                                // which also raises rowErrorFlag.
                                if (!rowErrorFlag) {
                                    errorList = saveRuleControlData(saveIm,userDefinedDimIdList,userDefinedIdMap,mainIdList);
                                }
                                if (!errorList.isEmpty()) {
                                    String errorStr = kd.epm.eb.common.utils.StringUtils.join(errorList, ",");
                                    recordErroTip(errorRowNext, errorStr, errorBook);
                                }
                                // Advances even after a failed row, so one bad row does not stop
                                // the rest of the file.
                                rowIndex++;
                                // Checked after saving, so a row rejected by validation in
                                // saveRuleControlData is not counted.
                                if (!rowErrorFlag){
                                    this.successDataNum++;
                                }
                            }
                        }
                        // A dimension header seen before the period header is remembered by
                        // number; its dimension must be allowed for this model type, otherwise the
                        // file is rejected.
                        if(value.endsWith("number")){
                            int start= value.indexOf("#");
                            int end= value.indexOf(".");
                            if(start == -1 || end ==-1){
                                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin", new Object[0]));
                            }
                            value = value.substring(start+1,end);
                            if(userDefinedDimMap.containsKey(value)){
                                userDefinedDimNumberSet.add(value);
                            }else{
                                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin", new Object[0]));
                            }
                        }
                        // Columns that are neither dimension headers nor the period header still
                        // count toward the pair check.
                        userDefinedColNumber++;
                        userDefineColTotal++;
                    }
                }
            }
            // Reached only when the model code cell is missing or blank; every other path returns
            // from the row loop or throws.
            throw new KDBizException(ResManager.loadKDString("体系编码不允许为空。", "RuleControlImportPlugin_18", "epm-eb-formplugin", new Object[0]));

        }catch (ParseException pe){
            log.error(pe);
            throw new KDBizException(ResManager.loadKDString("导入模板中生效日期、失效日期格式不正确。", "RuleControlImportPlugin_56", "epm-eb-formplugin", new Object[0]));

        }catch (Exception e) {
            // This also catches the KDBizException thrown above; only its message is kept.
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Returns leaf member ids, as strings, for the given member numbers inside one dimension view.
     * If the view holds rows for these members, all enabled view rows of the dimension are loaded
     * once and grouped by parent id, and each requested member is taken as a leaf or walked down
     * through getDynamicObjectChildren. If the view has none of them, member leaves from the model
     * cache are used instead. Empty inputs return an empty list.
     */
    private List<String> getViewMemberLeafIds(Dimension dimension, List<Member> memDys, Long viewId, Set<String> userDefinedNumSet) {
        List<String> leafMemberIds = new ArrayList<>(16);
        if(dimension == null || CollectionUtils.isEmpty(memDys) ||  CollectionUtils.isEmpty(userDefinedNumSet) ){
            return leafMemberIds;
        }
        List<Long> memberIds = memDys.stream().map(BaseCache::getId).collect(Collectors.toList());
        Collection<DynamicObject> objects = getViewMembersByMemberIds(dimension, viewId, memberIds);
        if(CollectionUtils.isNotEmpty(objects)){
            // Keyed by view member number; each requested number is looked up here.
            Map<String, DynamicObject> userDefinedMap = objects.stream().collect(
                    Collectors.toMap(e -> e.getString("number"), Function.identity(), (key1, key2) -> key2));
            //按上级分组
            QFBuilder viewBuilder = new QFBuilder();
            viewBuilder.add(new QFilter("model", "=", modelId));
            viewBuilder.add(new QFilter("dimension", "=", dimension.getId()));
            viewBuilder.add(new QFilter("view", "=", viewId));
            viewBuilder.add(new QFilter("enable", "=", "1"));
            Collection<DynamicObject> viewObjects = BusinessDataServiceHelper.loadFromCache(
                    "eb_viewmember", "id, memberid, name, number, longnumber, level, parent.id, aggoprt,dseq,isleaf",
                    viewBuilder.toArrays()).values();
            // Grouping by parent id lets the recursive walk find children without a query per
            // level.
            Map<Long, List<DynamicObject>> userDefinedGroupByParentMap = viewObjects.stream().collect(
                    Collectors.groupingBy(e -> e.getLong("parent.id")));

            // A set, so a leaf reached from two requested parents is returned once.
            Set<DynamicObject> leafSet = new HashSet<>(userDefinedNumSet.size());
            for (String num : userDefinedNumSet) {
                DynamicObject userDefined =   userDefinedMap.get(num);
                if(!userDefined.getBoolean("isleaf")){
                    long level = userDefined.getLong("level");
                    long id = userDefined.getLong("id");
                    List<DynamicObject> leafObjects = new ArrayList<>(userDefinedMap.size());
                    getDynamicObjectChildren(level,leafObjects,id,userDefinedGroupByParentMap);
                    leafSet.addAll(leafObjects);
                }else{
                    leafSet.add(userDefined);
                }
            }
            leafMemberIds.addAll(leafSet.stream().map(e -> e.getString("memberid")).collect(Collectors.toList()));
        }else{
            //未查到视图成员时按成员的叶子取
            Map<String, Member> userDefinedMap = memDys.stream().collect(
                    Collectors.toMap(BaseCache::getNumber, Function.identity(), (key1, key2) -> key2));
            for (String userDefinedNum : userDefinedNumSet) {
                Member userDefined =   userDefinedMap.get(userDefinedNum);
                List<Member> leaf = userDefined.getLeaf();
                leafMemberIds.addAll(leaf.stream().map(e -> IDUtils.toString(e.getId())).collect(Collectors.toList()));
            }
        }
        return leafMemberIds;
    }

    /**
     * Loads enabled eb_viewmember rows of the modelId field's model, this dimension and this view
     * whose memberid is in memberIds. A null dimension or an empty id list returns an empty list
     * without querying.
     */
    @NotNull
    private Collection<DynamicObject> getViewMembersByMemberIds(Dimension dimension, Long viewId, List<Long> memberIds) {
        Collection<DynamicObject> objects = new ArrayList<>(16);
        if(dimension == null || CollectionUtils.isEmpty(memberIds) ){
            return objects;
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("dimension", "=", dimension.getId()));
        builder.add(new QFilter("view", "=", viewId));
        builder.add(new QFilter("enable", "=", "1"));
        builder.add(new QFilter("memberid", "in", memberIds));
        objects = BusinessDataServiceHelper.loadFromCache(
                "eb_viewmember", "id, memberid, name, number, longnumber, level, parent.id, aggoprt,dseq,isleaf",
                builder.toArrays()).values();
        return objects;
    }

    /**
     * 获取体系明细期间分类（月、季、半年）
     * @param model
     * @return PeriodClassify
     */
    private String getModelPeriodClassify(DynamicObject model) {
        // Exactly one of the three detail flags selects month, quarter or half year; none or
        // several set fall back to month. Example: month and quarter both true gives month.
        if(model!=null){
            if(model.getBoolean("isdetailtomonth") && !model.getBoolean("isdetailtoqrt")&& !model.getBoolean("isdetailtohalfyear") ){
                return RulePeriodClassifyEnum.IS_DETAIL_TO_MONTH.getName();
            }else if(!model.getBoolean("isdetailtomonth") && model.getBoolean("isdetailtoqrt")&& !model.getBoolean("isdetailtohalfyear")){
                return RulePeriodClassifyEnum.IS_DETAIL_TO_QUARTER.getName();
            }else if(!model.getBoolean("isdetailtomonth") && !model.getBoolean("isdetailtoqrt")&& model.getBoolean("isdetailtohalfyear")){
                return RulePeriodClassifyEnum.IS_DETAIL_TO_HALF_YEAR.getName();
            }else{
                return RulePeriodClassifyEnum.IS_DETAIL_TO_MONTH.getName();
            }
        }else{
            throw new KDBizException(ResManager.loadKDString("不存在相应的体系编码。", "RuleControlImportPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Depth-first walk from the row whose id is passed as account: leaf children are added, and
     * non-leaf children are walked with their own level. A level of 0 stops at once, so a starting
     * row at level 0 contributes nothing; only isleaf decides what is collected.
     */
    private void getDynamicObjectChildren(long level, List<DynamicObject> leafObjects, long account, Map<Long, List<DynamicObject>> groupByParentMap) {
        if(level == 0 ){
            return ;
        }
        List<DynamicObject> objects = groupByParentMap.get(account);
        if (CollectionUtils.isNotEmpty(objects)) {
            for (DynamicObject object : objects) {
                if(object.getBoolean("isleaf")){
                    leafObjects.add(object);
                }else{
                    getDynamicObjectChildren(object.getLong("level"),leafObjects,object.getLong("id"),groupByParentMap);
                }
            }
            level = level -1;
        }
    }

    /**
     * Maps dimension number to the eb_bgmcontroldimension entry row, not to the dimension, for
     * each control dimension of this model and business model that is also a key of
     * businessModelDimIdAndDim. Unlike getBusinessModelDimidAndDim, the business model filter is
     * always applied. handleInputStream only checks this map's keys.
     */
    private Map<String, DynamicObject> getControlUserDefinedDimMap(Map<Long,DynamicObject> businessModelDimIdAndDim,IModelCacheHelper cacheHelper) {
        Map<String, DynamicObject> userDefinedDimMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter2 = new QFilter("businessmodel","=",bussModelId);
        String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";

        DynamicObject controlDimension = BusinessDataServiceHelper.loadSingleFromCache(
                "eb_bgmcontroldimension",
                fields,
                new QFilter[]{qFilter, qFilter2});
        if(controlDimension == null){
            return userDefinedDimMap;
        }
        DynamicObjectCollection entries = controlDimension.getDynamicObjectCollection("entryentity");
        if(entries != null){
            for (DynamicObject entry : entries) {
                long dimensionid = entry.getLong("dimensionid");
                if(businessModelDimIdAndDim.containsKey(dimensionid)){
                    Dimension dimension = cacheHelper.getDimension(dimensionid);
                    if (dimension != null){
                        userDefinedDimMap.put(dimension.getNumber(),entry);
                    }
                }
            }
        }

        return userDefinedDimMap;

    }

    /**
     * For BGMD or BG models, maps each non-preset control dimension id to its entry row, filtering
     * by business model only when bussModelId is set. For EB models the map is replaced by all
     * user-defined dimensions of the model keyed by id. A zero modelId returns an empty map.
     */
    private Map<Long, DynamicObject> getBusinessModelDimidAndDim(boolean ebModelFlag,boolean bgmdModelFlag) {
        Map<Long,DynamicObject> objectMap = new HashMap<>(16);
        if(modelId == 0){
            return objectMap;
        }
        if(bgmdModelFlag || ModelUtil.isBGModel(modelId)) {
            DynamicObject model = ModelUtils.getModel(modelId);
            QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
            if(IDUtils.isNotEmptyLong(bussModelId)){
                qFilter.and(new QFilter("businessmodel","=",bussModelId));
            }

            DynamicObject query = BusinessDataServiceHelper.loadSingleFromCache("eb_bgmcontroldimension",
                    new QFilter[]{qFilter});
            if (query == null) {
                return objectMap;
            }
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            DynamicObjectCollection entryEntity = query.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryEntity) {
                long dimId = dynamicObject.getLong("dimensionid");
                Dimension dimension = modelCache.getDimension(dimId);
                if (!dimension.isPreset()) {
                    objectMap.put(dimId,dynamicObject);
                }
            }
        }
        if(ebModelFlag){
            List<DynamicObject> userDefineDimensionList =  DimensionServiceHelper.getUserDefineDimensionList(modelId,true);
            objectMap = userDefineDimensionList.stream().collect(
                    Collectors.toMap(e -> e.getLong("id"), Function.identity(), (key1, key2) -> key2));
        }
        return objectMap;
    }

    /**
     * Builds one eb_bgcontrolrulemain record with a new global id from the validated pojo, fills
     * its account, group and dimension entries, and prepares a group record for group rules.
     * valideBeforeSave runs before anything is stored; if it returns messages they come back
     * de-duplicated and nothing is saved. Otherwise setOrg fills the creating organisation, the
     * group record is saved before the rule, the id is added to mainIdList, and an empty list is
     * returned.
     */
    private List<String> saveRuleControlData(RuleControlImportDataPojo saveIm, List<String> userDefinedDimIdList,Map<String,List<String>> userDefinedIdMap,List<Long> mainIdList){
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        // 设置规则id
        Long mainId = DBServiceHelper.genGlobalLongId();
        // Generated up front so the same id can be added to mainIdList after the save.
        main.set("id", mainId);
        main.set("model", modelId);
        main.set("bussmodel",bussModelId);
        main.set("periodclassify",saveIm.getPeriodClassify());
        main.set("controltype",saveIm.getControlType());
        main.set("coefficient",saveIm.getCoefficient());
        main.set("isbeyond",saveIm.getIsBeyond());
        main.set("illustrate",saveIm.getIllustrate());
        main.set("effectivedate",saveIm.getEffectiveDate());
        main.set("invaliddate",saveIm.getInvalidDate());
        // Imported rules are stored with isdefault 0.
        main.set("isdefault",0);

        // 设置创建者和创建时间
        main.set("creater", UserUtils.getUserId());
        main.set("createdate", TimeServiceHelper.now());
        //保存科目
        List<Member> accountMemberList = saveIm.getAccountMemberList();

        // 科目 行项信息
        if(CollectionUtils.isNotEmpty(accountMemberList)){
            // 设置科目名称
            String showAccount = accountMemberList.stream().map(Member::getName).collect(Collectors.joining(","));
            // The joined names are stored only below 600 characters; longer lists leave
            // showaccount unset while every account entry is still written.
            if(StringUtils.isNotEmpty(showAccount) && showAccount.length() < 600){
                main.set("showaccount", showAccount);
            }
            // One accounts entry per member, in list order.
            for (Member account : accountMemberList) {
                DynamicObjectCollection childAccounts = main.getDynamicObjectCollection("accounts");
                DynamicObject rowAccount = new DynamicObject(childAccounts.getDynamicObjectType());
                rowAccount.set("account", account.getId());
                childAccounts.add(rowAccount);
            }
        }
        // 标准组织范围
        List<Member> orgRangeList = saveIm.getOrgRangeList();
        if(CollectionUtils.isNotEmpty(orgRangeList)){
            // 设置组织范围名称
            String showOrg = orgRangeList.stream().map(Member::getName).collect(Collectors.joining(","));
            if(StringUtils.isNotEmpty(showOrg)  && showOrg.length() < 600){
                main.set("showorgrange", showOrg);
            }
        }
        //是否开启分组
        if(StringUtils.isNotBlank(saveIm.getGroupName())){
            // groupDimSet keeps only the regular group dimensions; obo dimensions are written as
            // groupdims entries but take no position in member combinations.
            List<GroupDimensionPojo> groupDimensions = saveIm.getGroupDimensions();
            Set<Long> groupDimSet = new HashSet<>(16);
            if(CollectionUtils.isNotEmpty(groupDimensions)){
                DynamicObjectCollection groupUserDefineDims = main.getDynamicObjectCollection("groupdims");
                for (GroupDimensionPojo groupDimension : groupDimensions) {
                    DynamicObject rowDimention = new DynamicObject(groupUserDefineDims.getDynamicObjectType());
                    rowDimention.set("groupdim",groupDimension.getGroupDim());
                    rowDimention.set("isobodim",groupDimension.getOboDim());
                    rowDimention.set("obodimindex",groupDimension.getDimIndex());
                    rowDimention.set("ismemberrange",groupDimension.getMemberRange());
                    groupUserDefineDims.add(rowDimention);
                    if(!groupDimension.getOboDim()){
                        groupDimSet.add(groupDimension.getGroupDim());
                    }
                }
            }

            // Each obo member range becomes one obomemranges entry holding the member, its
            // dimension and the range text.
            List<OboMemberRangePojo> oboMemberRanges = saveIm.getOboMemberRanges();
            if(CollectionUtils.isNotEmpty(oboMemberRanges)){
                DynamicObjectCollection oboMemRanges = main.getDynamicObjectCollection("obomemranges");
                for (OboMemberRangePojo oboMemberRange : oboMemberRanges) {
                    DynamicObject rowDimention = new DynamicObject(oboMemRanges.getDynamicObjectType());
                    rowDimention.set("obomember",oboMemberRange.getOboMember());
                    rowDimention.set("obodim",oboMemberRange.getOboDim());
                    rowDimention.set("memrange",oboMemberRange.getMemRange());
                    oboMemRanges.add(rowDimention);
                }

            }


            // Combination positions are mapped to dimensions through groupDimByIndex, which always
            // starts with Account.
            List<List<Long>> curGroupMemberIds = saveIm.getCurGroupMemberIds();
            List<Long> groupDimByIndex = new ArrayList<>(userDefinedDimIdList.size());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Dimension account = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
            groupDimByIndex.add(account.getId());
            // Without combinations from the sheet, the Cartesian product of the accounts and seven
            // slot lists is used, where a slot with no members contributes [0]. Example: accounts
            // [a1, a2] and slot 1 [m1, m2] give four rows, a1-m1, a1-m2, a2-m1, a2-m2, each with
            // zeros in slots 2 to 7. groupDimByIndex then lists every dimension of
            // userDefinedDimIdList, so position i+1 is slot i+1.
            if(CollectionUtils.isEmpty(curGroupMemberIds)){
                //未填写分组维度组合编码时，按科目和自定义维度成员做笛卡尔积
                List<Long> accountIds = accountMemberList.stream().map(BaseCache::getId).collect(Collectors.toList());
                curGroupMemberIds.add(accountIds);
                for (int i = 0; i < 7 ; i++) {
                    List<Long> tempList = new ArrayList<>(16);
                    //填写了维度成员
                    if(userDefinedDimIdList.size() > i ){
                        String userDefinedDimId = userDefinedDimIdList.get(i);
                        if(StringUtils.isNotBlank(userDefinedDimId) && CollectionUtils.isNotEmpty(userDefinedIdMap.get(userDefinedDimId))){
                            tempList.addAll(IDUtils.toLongs(userDefinedIdMap.get(userDefinedDimId)));
                        }else{
                            tempList.add(0L);
                        }
                    }else{
                        tempList.add(0L);
                    }
                    curGroupMemberIds.add(tempList);
                }
                curGroupMemberIds = Lists.cartesianProduct(curGroupMemberIds);
                groupDimByIndex.addAll(IDUtils.toLongs(userDefinedDimIdList));

            }else{
                //重置索引
                for (int i = 0; i < userDefinedDimIdList.size() ; i++) {
                    Long dimId = IDUtils.toLong(userDefinedDimIdList.get(i));
                    if(groupDimSet.contains(dimId)){
                        groupDimByIndex.add(dimId);
                    }
                }
            }
            //维度id和维度索引映射关系
            Map<Long,Integer> userDefinedDimIdIndexMap = new HashMap<>(16);
            for (int i=0;i<userDefinedDimIdList.size();i++ ){
                userDefinedDimIdIndexMap.put(IDUtils.toLong(userDefinedDimIdList.get(i)),i+1);
            }

            //先处理分组维度成员
            DynamicObjectCollection groupMems = main.getDynamicObjectCollection("dimentions");
            // Each combination becomes one dimentions row: position 0 goes to groupaccount, and
            // other non-zero ids go to userdefinedN with userdefineddimidN, N being that
            // dimension's slot. Zero ids leave the slot empty.
            for (List<Long> curGroupMemberId : curGroupMemberIds) {
                DynamicObject rowDynamicObject = new DynamicObject(groupMems.getDynamicObjectType());
                for (int i = 0; i < curGroupMemberId.size(); i++) {
                    if(i > 0){
                        if(IDUtils.isNotEmptyLong(curGroupMemberId.get(i))){
                            Long dimId = groupDimByIndex.get(i);
                            Integer index = userDefinedDimIdIndexMap.get(dimId);
                            rowDynamicObject.set("userdefineddimid"+index,dimId);
                            rowDynamicObject.set("userdefined"+index,curGroupMemberId.get(i));
                        }
                    }else{
                        rowDynamicObject.set("groupaccount",curGroupMemberId.get(i));
                    }
                }
                groupMems.add(rowDynamicObject);
            }




        }else{
            // Ungrouped rules: slot lists for up to seven dimensions. A slot whose dimension has
            // no map entry holds null and slots past the list hold an empty list; both are ignored
            // when counting and filling.
            List<DynamicObject> dimRows  = new ArrayList<>(16);
            List<List<String>> lists  = new ArrayList<>(7);
            DynamicObjectCollection childDimentions = main.getDynamicObjectCollection("dimentions");
            if(CollectionUtils.isNotEmpty(userDefinedDimIdList)){
                //保存维度和索引映射的map
                Map<Integer,String> userDefinedDimIdMap = new HashMap<>(16);
                for (int i = 1; i <=7; i++) {
                    List<String> userDefineIdList = new ArrayList<>(16);

                    if(i <= userDefinedDimIdList.size()){
                        String userDefinedDimId = userDefinedDimIdList.get(i-1);
                        userDefinedDimIdMap.put(i,userDefinedDimId);
                        userDefineIdList =  userDefinedIdMap.get(userDefinedDimId);
                    }


                    lists.add(userDefineIdList);
                }

                //算出有多少行数据
                int rowLength = 1;
                // rowLength is the product of the non-empty slot sizes, so sizes 2 and 3 give 6
                // rows; with no members at all it stays 1 and yields one empty row.
                for (List<String> list:lists) {
                     if(list !=null && !list.isEmpty()){
                      rowLength =  rowLength * list.size();
                     }
                }
                for (int i = 0; i < rowLength; i++) {
                    // These eb_bgcontrolruledefineds objects are scratch rows that only collect
                    // slot values before they are copied into real entries.
                    DynamicObject newRow = new ORMImpl().newDynamicObject("eb_bgcontrolruledefineds");
                    dimRows.add(newRow);
                }
                getNewRows(dimRows, lists, 0);

                for (int i = 0; i <dimRows.size() ; i++) {

                    DynamicObject rowDimention = new DynamicObject(childDimentions.getDynamicObjectType());//控规的子分录明细
                    for (int j = 1; j <=7; j++) {

                        // Only slots that getNewRows filled are copied, together with that slot's
                        // dimension id.
                        if(dimRows.get(i).get("userdefined"+j) !=null){
                            rowDimention.set("userdefined"+j, dimRows.get(i).get("userdefined"+j) );
                            rowDimention.set("userdefineddimid"+j,userDefinedDimIdMap.get(j));
                        }
                    }

                    childDimentions.add(rowDimention);
                }
            }else{
                //如果自定义维度没有
                DynamicObject rowDimention = new DynamicObject(childDimentions.getDynamicObjectType());//控规的子分录明细
                // Without user-defined dimensions one empty entry is still added.
                childDimentions.add(rowDimention);
            }
        }

        // result stays empty; only validation messages are ever returned as errors.
        List<String> result = new ArrayList<>(16);
        // 返回给前台的数据
        this.getDtoMembers.addAll(saveIm.getOrgMember());
        // 处理控制分组
        DynamicObject group = null;
        if(StringUtils.isNotBlank(saveIm.getGroupName())){
            // Each imported group rule gets its own new group record, with a sequence one above
            // the model's current highest. The group id is set on the rule before validation,
            // while the group record itself is saved only after validation passes.
            long groupId = DBServiceHelper.genGlobalLongId();
            main.set("group", groupId);
            group = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulegroup");
            group.set("groupname",saveIm.getGroupName());
            //设置组序
            int groupSeq =  initGourpseq();
            group.set("groupseq",groupSeq);
            group.set("id",groupId);
        }

            //保存前检验
            List<String> errorList = valideBeforeSave(new DynamicObject[]{main});
            if(!errorList.isEmpty()) {
                errorList = errorList.stream().distinct().collect(Collectors.toList());
                return errorList;
            }
            //设置创建组织
            setOrg(main);
            // 保存分组
            if(group != null){
                SaveServiceHelper.save(new DynamicObject[]{group});
            }
            //保存控制规则
            SaveServiceHelper.save(new DynamicObject[]{main});
            mainIdList.add(mainId);

        return result;

    }

    /**
     * Writes the list at the given slot cyclically across the rows, then recurses to the next
     * slot. For a list [a,b,c] over 6 rows, rows 0 to 5 get a,b,c,a,b,c. Empty slots are skipped,
     * and recursion covers indexes up to lists.size()-1.
     */
    private List<DynamicObject> getNewRows(List<DynamicObject> dataRows, List<List<String>> lists,int index) {
        if (index < lists.size()) {
            List<String> userdefinedList = lists.get(index);
            int bigSize = dataRows.size();
            if (CollectionUtils.isNotEmpty(userdefinedList)) {
                int smallSize = userdefinedList.size();
                //用多少行数据，除以小的行数
                if (smallSize > 0) {
                    for (int i = 0; i < bigSize / smallSize; i++) {
                        for (int j = 0; j <userdefinedList.size() ; j++) {
                            int indexRow = i * smallSize + j ;
                            DynamicObject newRow = dataRows.get(indexRow);
                            newRow.set("userdefined" + (index + 1), userdefinedList.get(j));
                            dataRows.set(indexRow, newRow);
                        }
                    }
                }
            }
            getNewRows(dataRows, lists, index+1);
        }
        return dataRows;
    }

    /**
     * Scans every rule of the model, gathers their group ids, and returns one more than the
     * highest non-zero groupseq among those groups, or 1 when there is none. Example: sequences 0,
     * 2 and 5 give 6.
     */
    private int initGourpseq(){
        Long bussmodelId = null;
        int maxSeq = 1;
        QFilter qf = new QFilter("model", "=", modelId);

        DynamicObjectCollection mains = QueryServiceHelper.query("eb_bgcontrolrulemain",
                "id,bussmodel,model,group,controltype,periodclassify,coefficient,isbeyond,isfreetype,effectivedate,invaliddate,illustrate",
                new QFilter[]{qf});
        if(mains.size() >0){
            List<Long> groupIds = new ArrayList<>(16);
            for (DynamicObject main : mains) {
                groupIds.add(main.getLong("group"));
            }
            QFilter qfGroup = new QFilter("id", "in", groupIds);
            DynamicObjectCollection groups = QueryServiceHelper.query("eb_bgcontrolrulegroup",
                        "id,groupname,groupseq",
                        new QFilter[]{qfGroup});
            for(DynamicObject doc:groups){
                if( !(doc.getInt("groupseq")==0)){
                    if(doc.getInt("groupseq")>=maxSeq){
                        maxSeq = doc.getInt("groupseq") + 1;
                    }
                }
            }
        }
        return maxSeq;
    }

    /**
     * Returns "" for null cells and for every type other than STRING and NUMERIC, including
     * formulas and booleans. Strings are trimmed; numbers go through NumberToTextConverter, so
     * 1001.0 becomes "1001" and 0.1 stays "0.1".
     */
    private String getCellValue(Cell cell){
        String value="";
        if (cell != null && (CellType.STRING.equals(cell.getCellType()) || CellType.NUMERIC.equals(cell.getCellType()))) {

            if (CellType.NUMERIC.equals(cell.getCellType())) {
                value = cell != null ? NumberToTextConverter.toText(cell.getNumericCellValue()).trim() : null;

            } else {
                String stringValue = (cell != null ? cell.getStringCellValue() : null);
                if (stringValue != null) {
                    value = stringValue.trim();
                }
            }
        }
        return value;
    }

    private static final String[] searchCols = {
            "showbizmember", // 业务模型组织
            "showbizmemberext", // 业务模型组织成员扩展
            "showdimmember", // 自定义维度-主维度成员
            "bushowdimmember" // 自定义维度-主维度成员
    };

    /**
     * Both flags are raised before the null check, so even a call without a row marks the row and
     * the import as failed. Messages accumulate in column A of the mirrored row, which copyRow
     * leaves empty; the first message creates that cell in red. The combined text is cut to the
     * Excel 2007 maximum cell text length by BgControlUtils.subCellString.
     */
    private void recordErroTip(Row errorRow, String errorString, Workbook errorBook) {
        this.erroFlag = true;
        this.rowErrorFlag=true;

        if (errorRow == null) {
            return;
        }

        Cell cell = errorRow.getCell(0);
        if (cell == null) {
            cell = errorRow.createCell(0);
            // 设置字体颜色为红色
            setRedFont(errorBook, cell);
        }
        String cellValue = cell.getStringCellValue();
        if(isEmptyString(cellValue)){
            cellValue = errorString;
        }else{
            cellValue = cellValue + errorString;
        }
        //需要判断cellvalue的最大长度
        cellValue = BgControlUtils.subCellString(cellValue, SpreadsheetVersion.EXCEL2007.getMaxTextLength());
        cell.setCellValue(cellValue);

    }

    /**
     * A new style and font are created for each message cell that is created.
     */
    private void setRedFont(Workbook errorBook, Cell cell) {
        CellStyle style = errorBook.createCellStyle();
        Font font = errorBook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        cell.setCellStyle(style);
    }

    /**
     * Only a row missing from the sheet ends the data; a present but empty row does not.
     */
    private boolean isBreak(Row row) {
        if (row == null) {
            return true;
        }
        return false;
    }

    /**
     * Looks at the first 30 cells; any cell with non-empty text from cellValueToString makes the
     * row non-empty, so a formula or a boolean counts as content.
     */
    private boolean isEmptyRow(Row row){
        if(row == null) {
            return true;
        }

        boolean isEmpty = true;

        for(int i = 0; i < 30; i++) {
            Cell cell = row.getCell(i);
            String cellValue = cellValueToString(cell);
            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(cellValue)){
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * Unlike getCellValue, numbers keep Java's Double form (1001 becomes "1001.0") and formulas
     * return their formula text; blank and error cells give null. Used only to test for emptiness.
     */
    private String cellValueToString(Cell cell){
        if(cell == null){
            return null;
        }

        String content = null;

        CellType cellType = cell.getCellType();
        switch (cellType) {
            case NUMERIC:
                Double doubleValue = cell.getNumericCellValue();
                content = doubleValue.toString();
                break;

            case STRING:
                content = cell.getStringCellValue();
                break;

            case BOOLEAN:
                Boolean booleanValue = cell.getBooleanCellValue();
                content = booleanValue.toString();
                break;

            case FORMULA:
                content = cell.getCellFormula();
                break;

            default:
                break;
        }

        return content;
    }


    //对于错误文件创建表头
    private void creatErroBookHead(Sheet errorSheet, Sheet firstSheet, int columnNum) {
        // Mirrors the first four template rows, shifted one column right, and labels column A of
        // the header row as the error message column.
        for (int i = 0; i <4 ; i++) {
            Row errorHeadRow = errorSheet.createRow(i);
            if(i == 3){
                errorHeadRow.createCell(0).setCellValue(ResManager.loadKDString("错误信息", "RuleControlImportPlugin_17", "epm-eb-formplugin", new Object[0]));
            }
            copyRow(errorHeadRow,firstSheet.getRow(i),errorSheet,columnNum);
        }
    }

    /**
     * Column widths are set on indexes 0 to columnNum-1 at 5000 units of 1/256 of a character,
     * while the copied cells land one column further right.
     */
    private void copyRow(Row errorxssfRow, Row row, Sheet errorSheet, int columnNum) {
        for (int i = 0; i < columnNum; i++) {
            errorSheet.setColumnWidth(i, 5000);
            Cell sourceCell = row.getCell(i);
            // 错误文件的此行此列的cell
            Cell newCell = errorxssfRow.createCell(i+1);
            if(sourceCell == null){
                newCell.setCellValue("");
            }else{
                copyCell(sourceCell,newCell);
            }
        }
    }

    /**
     * Strings are copied as text, date-formatted numbers as yyyy/MM/dd text and other numbers as
     * plain text; booleans, formulas and blanks leave the new cell empty.
     */
    private void copyCell(Cell xssfCell, Cell newCell) {
        if (CellType.STRING.equals(xssfCell.getCellType())) {
            newCell.setCellValue(xssfCell.getStringCellValue());

            if (CellType.NUMERIC.equals(xssfCell.getCellType())) {
                newCell.setCellValue(NumberToTextConverter.toText(xssfCell.getNumericCellValue()).trim());
            }
        } else if (DateUtil.isCellDateFormatted(xssfCell)) {
            //processing cell which should contain date values
            Date date =  DateUtil.getJavaDate(xssfCell.getNumericCellValue());
            //date value
            newCell.setCellValue(DateTimeUtils.format(date,"yyyy/MM/dd"));
        } else if (CellType.NUMERIC.equals(xssfCell.getCellType())) {
            newCell.setCellValue(NumberToTextConverter.toText(xssfCell.getNumericCellValue()).trim());
        }
    }

    /**
     * @param firstSheet 导入模板的第一个sheet页面对象
     */
    private void CheckFormat(Sheet firstSheet) {
        // Checks column A of rows 1 and 2 against the localized labels ignoring case, then
        // requires each header from BgControlRuleUtils.getHeaderList at the same position with
        // exact text; columns after that list are not checked here. Any exception, such as a
        // missing cell or a non-text cell, becomes the one generic format message. Only the BGMD
        // flag is passed to getHeaderList, while BG models still take their dimensions from
        // getBusinessModelList.
        try{
            Row modelNumberRow = firstSheet.getRow(1);
            if(modelNumberRow == null || !getHeadModelNumber().equalsIgnoreCase(modelNumberRow.getCell(0).getStringCellValue())){
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin", new Object[0]));
            }
            Row bussModelNumberRow = firstSheet.getRow(2);
            if(bussModelNumberRow == null || !getHeadBussNumber().equalsIgnoreCase(bussModelNumberRow.getCell(0).getStringCellValue())){
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin", new Object[0]));
            }
            Row headerRow = firstSheet.getRow(3);
            if(headerRow == null){
                throw new KDBizException(ResManager.loadKDString("未获取到表头行，请检查数据。", "RuleControlImportPlugin_16", "epm-eb-formplugin", new Object[0]));
            }
            Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
            Long bussModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("bussmodel"));
            boolean bgmdModelFlag = CommonUtils.isBgmdModel(modelId);
            List<Dimension> businessModelList = new ArrayList<>(16);
            List<DynamicObject> userDefineDimensionList = new ArrayList<>(16);
            if(bgmdModelFlag || ModelUtil.isBGModel(modelId)){
                businessModelList = getBusinessModelList(modelId,bussModelId);
            }else{
                userDefineDimensionList =  DimensionServiceHelper.getUserDefineDimensionList(modelId,true);
            }
            List<String> headerList = BgControlRuleUtils.getHeaderList(modelId, bgmdModelFlag, businessModelList, userDefineDimensionList);
            for (int i=0;i<headerList.size();i++){
                if(headerRow.getCell(i) == null || !headerRow.getCell(i).getStringCellValue().equals(headerList.get(i))){
                    throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin", new Object[0]));
                }
            }
            return;
        }catch (Exception e){
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin", new Object[0]));
        }
    }

    private boolean isEmptyString(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Serializes the workbook in memory and stores it in the temp file cache under fileName plus
     * ".xlsx", returning the download URL used by the client download action.
     */
    public static String writeFile(Workbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;

        String url;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, 10000);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }

            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }

        }

        return url;
    }

    /**
     * Appends every uploaded file's URL to file_url and, when its name ends in xls, XLS, xlsx or
     * XLSX, its type to fileType. Both lists are serialized back into the page cache after each
     * upload, and click reads them by shared index.
     */
    @Override
    public void upload(UploadEvent evt) {
        String urles = "";
        List<String> urls=null;
        List<String> fileType = new ArrayList<>(16);
        if(this.getPageCache().get("file_url") == null){
           urls=new ArrayList<>(16);
        }else{
            urls=(List<String>)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("file_url"));
        }
        if(this.getPageCache().get("fileType") == null){
            fileType=new ArrayList<String>(16);
        }else{
            fileType = (List<String>)SerializationUtils.fromJsonString(this.getPageCache().get("fileType"), List.class);
        }

        for (Object url : evt.getUrls()) {
            Map<String,String> fileInfo = (Map<String,String>)url;
            urls.add(fileInfo.get("url"));
            if(fileInfo.get("name") != null && (fileInfo.get("name").endsWith("xls") || fileInfo.get("name").endsWith("XLS"))){
                fileType.add("xls");
            }else if(fileInfo.get("name") != null && (fileInfo.get("name").endsWith("xlsx") || fileInfo.get("name").endsWith("XLSX"))){
                fileType.add("xlsx");
            }
        }
        this.getPageCache().put("file_url", SerializationUtils.serializeToBase64(urls));
        this.getPageCache().put("fileType",SerializationUtils.toJsonString(fileType));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String urles="";
        List<String> urls=null;
        // Nothing is removed when no URL list is cached, and URLs not found in the list are
        // ignored.
        if(this.getPageCache().get("file_url") != null){
            urls=(List<String>)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("file_url"));
        }else{
            return;
        }
        List<String> fileType = this.getPageCache().get("fileType") == null ? new ArrayList<>(16)
                : (List<String>)SerializationUtils.fromJsonString(this.getPageCache().get("fileType"), List.class);
        // The URL list and the type list are updated together on removal, by the same index.
        for (Object url : evt.getUrls()) {
            urles=((Map<String,String>)url).get("url");
            // indexOf finds the first equal URL, so with duplicates one copy is removed per
            // removed file.
            int removeIndex = urls.indexOf(urles);
            if(removeIndex >= 0){
                urls.remove(removeIndex);
                if(removeIndex < fileType.size()){
                    fileType.remove(removeIndex);
                }
            }
        }
        this.getPageCache().put("file_url", SerializationUtils.serializeToBase64(urls));
        this.getPageCache().put("fileType",SerializationUtils.toJsonString(fileType));
    }

    /**
     * Used together with getBizEntityNumber as the app and entity of operation log entries.
     */
    public String getBizAppId(){
        return getView().getFormShowParameter().getAppId();
    }

    public String getBizEntityNumber(){
        return this.getModel().getDataEntityType().getName();
    }

    /**
     * Returns the live list, which is cleared for each data row and filled only when that row
     * reaches saveRuleControlData, so after an import it holds the organisation DTOs of the last
     * data row, or nothing.
     */
    @Override
    public List<OrgMemberDto> getCheckedOrg() {
        return getDtoMembers;
    }

    /**
     * Set in handleInputStream for BGMD and BG models; otherwise it keeps its current value, 0
     * initially.
     */
    @Override
    public Long getBussModelId() {
        return bussModelId;
    }
}
