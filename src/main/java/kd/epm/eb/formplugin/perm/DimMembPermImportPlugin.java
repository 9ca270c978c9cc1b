/*
 * Imports Excel workbooks that grant dimension member permissions to users and user groups, and
 * builds the matching download templates. State moves between requests through the page cache:
 * upload and afterRemove keep the list of uploaded file URLs, afterCreateNewData stores model,
 * business model and form type, and the import adds keys such as the current dimension and user.
 * On confirm, each file passes template checks, then header checks of model, business model and
 * authorized dimension, then row grouping by dimension, then per-user validation into
 * DimMembPermRecord objects saved in one batch per dimension. Row errors gather in errorMap by row
 * number and are written into an extra column of a workbook offered for download. The "member"
 * form type imports read, write, give and include data permissions, and the "manage" form type
 * imports a single management permission.
 */
package kd.epm.eb.formplugin.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 维度模型权限导入插件
 **/
public class DimMembPermImportPlugin extends AbstractFormPlugin implements UploadListener {

    private final static Log LOG = LogFactory.getLog(DimMembPermImportPlugin.class);

    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();

    private final DimPermImportUtil dimPermImportUtil = DimPermImportUtil.getInstance();

    /**
     * Form type for member data permissions. It is compared with the "formType" page cache value
     * to pick the template, the column layout and the validation branch.
     */
    private final static String MEMBER = "member";

    /**
     * Form type for dimension management permission. Its rows carry one manage flag instead of the
     * four data flags, at column 7 for EB models and at column 9 where view number and name
     * columns come first.
     */
    private final static String MANAGE = "manage";

    /**
     * Marker that getPermStringCellValue returns for any non-blank permission cell other than Y or
     * N. Every caller treats it as an invalid entry, never as true or false.
     */
    private final static String OTHER = "other";

    /**
     * Maps a zero-based sheet row index to the distinct error messages for that row. Insertion
     * order is kept (the access-order flag is false), so the error file lists rows in the order
     * they first failed. It is cleared for each uploaded file, and any entry makes errorFlag true.
     */
    private Map<Integer, Set<String>> errorMap = new LinkedHashMap<>(16, 0.75f, false);

    /**
     * Row keys in this set are skipped by doValidManagePerm and doValidMemberPerm. The set is
     * cleared at the start of each uploaded file.
     */
    private Set<String> errorKeySet = new HashSet<>(16);

    /**
     * Model cache for the current model. fillModelData sets it when a template is built, and
     * validModel sets it during import. Every later step that resolves dimensions, members or
     * views reads it, so it must be set first.
     */
    private IModelCacheHelper modelCacheHelper;

    /**
     * Property value cache for the model. It is set only by validModel and resolves property codes
     * (cells containing "!") to CustomPropertyValue objects during import.
     */
    private MemberPropCache propCache;

    /**
     * 是否有授权维度组合
     */
    private boolean isDimensionGroup = false;

    /**
     * 授权维度组合编码
     */
    private String dimPermGroupNumber = "";

    /**
     * 授权维度组合维度个数
     */
    private int dimPermGroupSize = 0;

    /**
     * Separates dimension numbers in an authorized dimension group code such as DIM-001#DIM-002.
     * It also joins the per-dimension member or property id parts into one combination key.
     */
    private static final String SPLIT = "#";

    /**
     * Separator between user number and user id in the per-user grouping key built in
     * validPermByDimension. It also separates type label and user number in the "currentUser"
     * string.
     */
    private static final String DOUBLE_AND = "&&";

    /**
     * Separator between the localized user type and the user number in the grouping key
     * "type##number&&id".
     */
    private static final String DOUBLE_SPLIT = "##";

    /**
     * 所有科目
     */
    private Map<String, Member> accountMemberMap = new HashMap<>(16);

    /**
     * Account members keyed by id, filled together with accountMemberMap by initAccountMemberMap.
     * The helper calls that turn stored ids back into members use it for the Account dimension.
     */
    private Map<Long, Member> accountIdMemberMap = new HashMap<>(16);

    /**
     * Maps dimension number to a map of view number to view id for every dimension view of the
     * model. cacheAllViewNumber fills it, and manage-form checks use it to resolve the view column
     * of a row.
     */
    private Map<String, Map<String, Long>> dimViewNumberIdMap = new HashMap<>(16);

    /**
     * Maps dimension number to a map of view number to view group number. The manage form uses it
     * to tell whether duplicate member rows fall in the same view group.
     */
    private Map<String, Map<String, String>> dimViewGroupNumMap = new HashMap<>(16);

    /**
     * 当前模型是否是EB模型
     */
    private boolean isEbModel = false;

    /**
     * 导入过程是否有错误信息
     */
    private boolean errorFlag = false;

    /**
     * 是否有导入数据成功
     */
    private boolean insertFlag = false;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three buttons confirm the import, download an error file and download a template.
        // Adding this plugin as upload listener is what routes attachment panel uploads and
        // removals to upload and afterRemove.
        addClickListeners("btnok", "btndownload", "btndwntemp");
        AttachmentPanel attach = getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Copies model, formType and bizModel from the show parameters into the page cache,
        // because later requests read them only from there. A missing parameter leaves its key
        // unset, so getModelId or getBizModel then return 0.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            Object model = customParams.get("model");
            if (model != null) {
                this.getPageCache().put("model", String.valueOf(model));
            }
            // 数据权限管理 MEMBER ; 维度管理 MANAGE
            String formType = (String) customParams.get("formType");
            if (StringUtils.isNotEmpty(formType)) {
                this.getPageCache().put("formType", formType);
            }
            Object bizModel = customParams.get("bizModel");
            if (bizModel != null) {
                this.getPageCache().put("bizModel", String.valueOf(bizModel));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Click listeners are only registered for buttons, so the event source is cast to Button
        // to read its key.
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // 获取导入文件
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                    .getTempFileCache();
            try {
                // JSON list of temp file URLs kept by upload and afterRemove. Without it, or with
                // an empty list, the user is asked to upload data first.
                String file_url = this.getPageCache().get("file_url");
                if (file_url == null) {
                    throw new KDBizException(ResManager.loadKDString("请导入数据。", "DimMembPermImportPlugin_1", "epm-eb-formplugin", new Object[0]));
                }
                List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
                if (urls.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("请导入数据。", "DimMembPermImportPlugin_1", "epm-eb-formplugin", new Object[0]));
                }
                // Each uploaded file is imported independently. The per-file fields are reset
                // first, so errors, insert results and dimension group settings of one file do not
                // leak into the next one.
                for (String url : urls) {
                    this.errorMap.clear();
                    this.errorKeySet.clear();
                    this.errorFlag = false;
                    this.insertFlag = false;
                    this.isDimensionGroup = false;
                    this.dimPermGroupNumber = "";
                    this.dimPermGroupSize = 0;
                    // The query string of the temp file URL is split into key/value pairs;
                    // configKey and id then locate the cached upload. Each parameter is split at
                    // "=", and only the first two parts are used.
                    String[] reqParams = new URL(url)
                            .getQuery()
                            .split("&");
                    Map<String, String> map = new HashMap<>(reqParams.length);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();

                    // XSSFWorkbook reads only the .xlsx format. Other formats fail here and end in
                    // the generic import error below.
                    XSSFWorkbook sheets = new XSSFWorkbook(inputStream);

                    // 解析sheets
                    handleInputStream(sheets);
                    // With no row errors the parent view receives a success or "nothing to import"
                    // message, and the form closes after the last URL is processed. With errors
                    // the user gets a tip, and the insertFlag page cache key records whether part
                    // of the file was saved, for beforeClosed.
                    if (!this.errorFlag) {
                        if (this.insertFlag) {
                            this.getView().returnDataToParent(ResManager.loadKDString("导入成功。", "DimMembPermImportPlugin_4", "epm-eb-formplugin", new Object[0]));
                        } else {
                            this.getView().returnDataToParent(ResManager.loadKDString("暂无需要导入的数据。", "DimMembPermImportPlugin_45", "epm-eb-formplugin", new Object[0]));
                        }
                        if (url.equals(urls.get(urls.size() - 1))) {
                            this.getView().close();
                        }
                    } else {
                        if (this.insertFlag) {
                            this.getView().showTipNotification(ResManager.loadKDString("部分插入成功。已下载对应错误文件。", "DimMembPermImportPlugin_5", "epm-eb-formplugin", new Object[0]));
                            getPageCache().put("insertFlag", "true");
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("导入失败。已下载对应错误文件。", "DimMembPermImportPlugin_6", "epm-eb-formplugin", new Object[0]));
                            getPageCache().put("insertFlag", "false");
                        }
                        // 填充错误信息,并下载错误信息文件
                        XSSFWorkbook errorSheets = fillErrorMsg(sheets);
                        // The original workbook, with an error column added by fillErrorMsg, is
                        // serialized and offered as a download, so the user can fix rows in place.
                        this.downloadErrorFile(xssToInputSteam(errorSheets));
                    }
                    // Writes an operation log entry only when this file saved at least one record.
                    addOpLog();
                }
            } catch (Exception e) {
                // Business exceptions, including the template format errors thrown by
                // validTemplate, are rethrown with their own message. Any other failure is logged
                // with its stack trace and replaced by a generic message.
                if (e instanceof KDBizException) {
                    throw new KDBizException(e.getMessage());
                }
                LOG.error("DimMembPermImportError" + ExceptionUtils.getStackTrace(e), e);
                throw new KDBizException(ResManager.loadKDString("权限导入异常，请联系管理员。", "DimMembPermImportPlugin_68", "epm-eb-formplugin", new Object[0]));
            }
        } else if ("btndwntemp".equals(key)) {
            // Default template for the manage form, with view number and view name columns. The
            // member form uses the member data template, and a manage form on an EB model uses the
            // template without view columns, which matches the column checks in validModel.
            String path = "dimperm/dimensionmanage_template_view.xlsx";
            Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
            String formType = (String) paramMap.get("formType");

            if (MEMBER.equals(formType)) {
                path = "dimperm/memberdata_template.xlsx";
            } else {
                if (AdjustUtil.isEBModel(getModelId())) {
                    path = "dimperm/dimensionmanage_template.xlsx";
                }
            }

            InputStream inputStream = null;
            InputStream xssToInputSteam = null;
            String fileName = null;
            try {
                // 获取模版
                inputStream = this.getClass()
                        .getClassLoader()
                        .getResourceAsStream(path);
                // A missing classpath resource gives a null stream, and then nothing is downloaded
                // and no error is shown.
                if (inputStream != null) {
                    Workbook sheets = new XSSFWorkbook(inputStream);
                    // 维度：DIM-001#DIM-002
                    String dimensionStr = (String) paramMap.get("dimensions");

                    // The manage template gets the model and the users; the member template also
                    // gets the business model and the authorized dimensions. For a dimension group
                    // code containing "#", extra dimension column blocks are built in the sheet
                    // before the data is filled.
                    if (MANAGE.equals(formType)) {
                        // 获取填充到模版的数据
                        fileName = ResManager.loadKDString("维度管理权限导入模板.xlsx", "DimMembPermImportPlugin_2", "epm-eb-formplugin", new Object[0]);
                        this.fillManageData(sheets.getSheetAt(0), paramMap);
                    } else if (MEMBER.equals(formType)) {
                        if (StringUtils.isNotEmpty(dimensionStr) && dimensionStr.contains(SPLIT)) {
                            dimPermImportUtil.buildDimensionColumn(dimensionStr, sheets.getSheetAt(0));
                        }

                        fileName = ResManager.loadKDString("成员数据权限导入模板.xlsx", "DimMembPermImportPlugin_3", "epm-eb-formplugin", new Object[0]);
                        this.fillMemberData(sheets.getSheetAt(0), paramMap);
                    }

                    dimPermImportUtil.transSheetName(sheets, formType, dimensionStr, getModelId());

                    xssToInputSteam = xssToInputSteam(sheets);
                    // Stores the filled workbook in the temp file cache and tells the client to
                    // download it from the returned URL; an empty URL skips the download.
                    String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, xssToInputSteam, 10000);

                    if (StringUtils.isNotEmpty(url)) {
                        this.getView().getService(IClientViewProxy.class).addAction("download", url);
                    }
                }
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError,
                        new Object[0]);
            } finally {
                // Both streams are closed in finally whether or not the template was built. Close
                // failures are ignored, so they cannot hide an earlier error.
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (null != xssToInputSteam) {
                    try {
                        xssToInputSteam.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Logs one "import" operation per file that saved records. For the member form on a model that
     * is neither EB nor new EB, the entry also carries the business model number read from
     * eb_businessmodel; otherwise an empty business model number is passed. Any failure is logged
     * and swallowed, so logging cannot undo or abort a finished import.
     */
    private void addOpLog() {
        if (insertFlag) {
            try {
                Long modelId = getModelId();
                Long bizModel = getBizModel();
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                String modelNumber = modelCacheHelper.getModelobj().getNumber();
                String formType = getPageCache().get("formType");
                boolean needBizModel = MEMBER.equals(formType) && !modelCacheHelper.getModelobj().isModelByEB()
                        && !modelCacheHelper.getModelobj().isModelByNewEB();
                if (needBizModel) {
                    String bizModelNum = (String) CommonServiceHelper.getValueFromDB("eb_businessmodel", "number", "id", new Object[]{bizModel});
                    MultiLangEnumBridge opdesc = MEMBER.equals(formType) ?
                            new MultiLangEnumBridge("导入体系“%1$s”,业务模型%2的成员数据权限记录", "DimMembPermImportPlugin_91", "epm-eb-formplugin") :
                            new MultiLangEnumBridge("导入体系“%1$s”,业务模型%2的成员管理权限记录", "DimMembPermImportPlugin_93", "epm-eb-formplugin");

                    OperationLogUtil.log(ApplicationTypeEnum.BGBD.getAppnum(), getModel().getDataEntityType().getName(), null, null
                            , new MultiLangEnumBridge("导入", "DimMembPermImportPlugin_72", "epm-eb-formplugin"),
                            opdesc
                            , modelNumber, bizModelNum);
                } else {
                    String bizModelNum = "";
                    MultiLangEnumBridge opdesc = MEMBER.equals(formType) ?
                            new MultiLangEnumBridge("导入体系“%1$s”的成员数据权限记录", "DimMembPermImportPlugin_90", "epm-eb-formplugin") :
                            new MultiLangEnumBridge("导入体系“%1$s”的成员管理权限记录", "DimMembPermImportPlugin_92", "epm-eb-formplugin");

                    OperationLogUtil.log(ApplicationTypeEnum.BGBD.getAppnum(), getModel().getDataEntityType().getName()
                            , null, null
                            , new MultiLangEnumBridge("导入", "DimMembPermImportPlugin_72", "epm-eb-formplugin")
                            , opdesc
                            , modelNumber, bizModelNum);
                }

            } catch (Exception e) {
                LOG.error(e);
            }
        }
    }

    /**
     * 检验导入文件所有行，将错误填入Excel，并返回错误提示文件
     */
    private XSSFWorkbook fillErrorMsg(XSSFWorkbook sheets) {
        return doFillErrorMsgInBook(sheets);
    }

    private XSSFWorkbook doFillErrorMsgInBook(XSSFWorkbook sheets) {
        // The error column goes one column after the last permission column. For the manage form
        // that is 8 for EB models (manage at 7) and 10 otherwise (manage at 9). For the member
        // form it is 11 for a single dimension (give at 10), or 7 + size*4 for a group, so a
        // two-dimension group writes at 15, just after its give column 14.
        Sheet sheetAt = sheets.getSheetAt(0);
        String formType = getPageCache().get("formType");
        int index = isEbModel ? 8 : 10;
        if (MEMBER.equals(formType)) {
            index = dimPermGroupSize == 0 ? 11 : 7 + dimPermGroupSize * 4;
        }
        // Row 4 is the title row in every template, so the "error details" header goes there in
        // red with a widened column.
        Row errorRow = sheetAt.getRow(4);
        Cell errorCell = errorRow.createCell(index);
        errorCell.setCellValue(ResManager.loadKDString("错误详情", "DimMembPermImportPlugin_42", "epm-eb-formplugin", new Object[0]));
        // 设置单元格宽
        sheetAt.setColumnWidth(index, 4000);
        POIUtils.setCellStyleOfRed(errorCell);
        // Each failed row gets its messages joined with ";\n" in the error column. The row numbers
        // come from rows read from this same sheet, so getRow finds them.
        for (Map.Entry<Integer, Set<String>> entry : this.errorMap.entrySet()) {
            Row row = sheetAt.getRow(entry.getKey());
            Cell cell = row.createCell(index);
            fileImportUtils.setCellStringValue(cell, StringUtils.join(entry.getValue(), ";\n"));
            // 设置单元格颜色
            POIUtils.setCellStyleOfRed(cell);
        }
        return sheets;
    }

    /**
     * 填充成员数据权限导入下载模版的数据
     */
    private void fillMemberData(Sheet sheet, Map<String, Object> paramMap) {
        // 填充体系
        this.fillModelData(sheet, paramMap);
        // 填充业务模型
        this.fillBizModelData(sheet, paramMap);
        // 填充授权维度
        this.fillDimensionData(sheet, paramMap);
        // 填充用户和用户组
        this.fillUserInfoData(sheet, paramMap);
    }

    /**
     * 填充用户和用户组
     */
    private void fillUserInfoData(Sheet sheet, Map<String, Object> paramMap) {
        // Writes one template row per user or group and per member, starting at row index 5, with
        // type, user number and name, dimension number and name, and member number and name in
        // columns 0 to 6. For example, 2 users and 3 members give rows 5 to 10. Without the
        // userInfoList parameter no rows are written.
        String userInfoStr = (String) paramMap.get("userInfoList");
        List<UserInfo> userInfoList = new ArrayList<>(10);

        String formType = (String) paramMap.get("formType");
        if (userInfoStr != null) {
            userInfoList = (List<UserInfo>) SerializationUtils.deSerializeFromBase64(userInfoStr);
        }

        int index = 5;
        String dimensionStr = (String) paramMap.get("dimensions");
        List<Member> members = new ArrayList<>(10);
        if (dimensionStr != null) {
            Long biModelId = ConvertUtils.toLong(paramMap.get("bizModel"));
            // A dimension group code (containing "#") adds no prefilled rows, because its rows
            // need one column block per dimension, which buildDimensionColumn adds to the sheet.
            if (dimensionStr.contains(SPLIT)) {
                return;
            }

            if (dimensionStr.contains(SysDimensionEnum.Account.getNumber())) {
                this.initAccountMemberMap();
            }

            // Dimension codes are comma separated here. In the member form the Account dimension
            // takes all members gathered by initAccountMemberMap, and every other dimension takes
            // the members of the view that the business model uses for that dimension.
            String[] split = dimensionStr.split(",");
            for (String s : split) {
                if (MEMBER.equals(formType) && SysDimensionEnum.Account.getNumber().equals(s)) {
                    members.addAll(this.accountMemberMap.values());
                } else {
                    Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(biModelId, s);
                    members.addAll(modelCacheHelper.getMembers(viewId, s));
                }
            }
        }

        for (UserInfo userInfo : userInfoList) {
            String type = userInfo.isUserGroup() ? dimPermImportUtil.getLocalName("userGroup") : dimPermImportUtil.getLocalName("user");
            String number = userInfo.getNumber();
            String name = userInfo.getName();

            for (Member member : members) {
                Row row = sheet.createRow(index);
                String dimensionNumber = member.getDimension().getNumber();
                String dimensionName = member.getDimension().getName();
                fileImportUtils.getCell(row, 0).setCellValue(type);
                fileImportUtils.getCell(row, 1).setCellValue(number);
                fileImportUtils.getCell(row, 2).setCellValue(name);
                fileImportUtils.getCell(row, 3).setCellValue(dimensionNumber);
                fileImportUtils.getCell(row, 4).setCellValue(dimensionName);
                fileImportUtils.getCell(row, 5).setCellValue(member.getNumber());
                fileImportUtils.getCell(row, 6).setCellValue(member.getName());

                index++;
            }
        }

    }

    /**
     * Reads the model id that afterCreateNewData stored and that validModel later replaces with
     * the id of the model named in the file. Absent or empty gives 0; a non-numeric value throws
     * NumberFormatException.
     */
    private Long getModelId() {
        String model = (String) this.getPageCache().get("model");
        if (StringUtils.isNotEmpty(model)) {
            return Long.parseLong(model);
        }
        return 0L;
    }

    /**
     * Reads the business model id from the page cache. validBizModel replaces it with the id found
     * from the file, and an absent value gives 0, which doValidManagePerm also uses as the
     * business model of new manage records.
     */
    private Long getBizModel() {
        String bizModel = (String) this.getPageCache().get("bizModel");
        if (StringUtils.isNotEmpty(bizModel)) {
            return Long.parseLong(bizModel);
        }
        return 0L;
    }

    /**
     * 填充业务模型
     */
    private void fillBizModelData(Sheet sheet, Map<String, Object> paramMap) {
        // Row 1 holds the business model number in column 1 and name in column 2. The row is
        // hidden when fillModelData found that the model is not a BGMD model, so such templates
        // show no business model line.
        Row bizModelRow = sheet.getRow(1);
        Object bizModel = paramMap.get("bizModel");
        String bizModelName = null;
        String bizModelNumber = null;
        if (bizModel != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bizModel, "eb_businessmodel");
            if (dynamicObject != null) {
                bizModelName = dynamicObject.getString("name");
                bizModelNumber = dynamicObject.getString("number");
            }
            fileImportUtils.getCell(bizModelRow, 1).setCellValue(bizModelNumber);
            fileImportUtils.getCell(bizModelRow, 2).setCellValue(bizModelName);
        }
        String tmpIsBGMDModel = getPageCache().get("tmpIsBGMDModel");
        if (!Boolean.parseBoolean(tmpIsBGMDModel)) {
            bizModelRow.setZeroHeight(true);
        }
    }

    /**
     * 填充授权维度
     */
    private void fillDimensionData(Sheet sheet, Map<String, Object> paramMap) {
        // Row 2 holds the raw dimension code in column 1 and the dimension names joined by "+" in
        // column 2. For example, code A#B whose dimensions are named N1 and N2 gives "N1+N2",
        // because the trailing "+" after the last name is deleted.
        Row dimensionRow = sheet.getRow(2);
        String dimensionStr = (String) paramMap.get("dimensions");
        if (dimensionStr != null) {
            String[] split = dimensionStr.split(SPLIT);
            StringBuilder stringBuilder = new StringBuilder();
            for (String s : split) {
                Dimension dimension = modelCacheHelper.getDimension(s);
                if (dimension != null) {
                    stringBuilder.append(dimension.getName())
                            .append("+");
                }
            }
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("+"));
            fileImportUtils.getCell(dimensionRow, 1).setCellValue(dimensionStr);
            fileImportUtils.getCell(dimensionRow, 2).setCellValue(stringBuilder.toString());
        }
    }

    /**
     * workbook 转 inputStream
     */
    private InputStream xssToInputSteam(Workbook sheets) throws IOException {
        // Serializes the whole workbook into memory and wraps the bytes in a new stream, so the
        // temp file cache can read it after the workbook is done.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        sheets.write(bos);
        byte[] bytes = bos.toByteArray();
        return new ByteArrayInputStream(bytes);
    }

    /**
     * 填充维度管理权限导入下载模版的数据
     */
    private void fillManageData(Sheet sheet, Map<String, Object> paramMap) {
        // 填充体系
        this.fillModelData(sheet, paramMap);
        // 填充用户和用户组
        this.fillUserInfoData(sheet, paramMap);
    }

    /**
     * 填充体系
     */
    private void fillModelData(Sheet sheet, Map<String, Object> paramMap) {
        // Row 0 gets the model shownumber in column 1 and name in column 2. Loading the model also
        // sets modelCacheHelper and caches whether it is a BGMD model. An unknown model leaves
        // both cells with null values.
        Row row = sheet.getRow(0);
        Object model = paramMap.get("model");
        String modelNumber = null;
        String modelName = null;
        if (model != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(model, "epm_model");
            if (dynamicObject != null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(dynamicObject.getLong("id"));
                boolean isBGMDModel = ModelServiceHelper.isBGMDModel(dynamicObject.getLong("id"));
                getPageCache().put("tmpIsBGMDModel", String.valueOf(isBGMDModel));
                modelName = dynamicObject.getString("name");
                modelNumber = dynamicObject.getString("shownumber");
            }
        }
        fileImportUtils.getCell(row, 1).setCellValue(modelNumber);
        fileImportUtils.getCell(row, 2).setCellValue(modelName);
    }

    /**
     * 处理导入的文件，保存授权维度，以及对应的错误信息
     */
    private void handleInputStream(XSSFWorkbook sheets) {
        // validTemplate throws on any header label mismatch and aborts the whole click.
        // validBaseInfo only records errors, and only when it passes are users, views and rows
        // processed.
        Sheet sheetAt = sheets.getSheetAt(0);
        // 校验模版格式
        this.validTemplate(sheetAt);

        if (this.validBaseInfo(sheetAt)) {
            getPageCache().put("baseInfoCheck", "pass");
            // 当前用户
            this.cacheCurrentUserString();
            // 缓存所有维度的视图编码
            this.cacheAllViewNumber();
            // 过滤掉所有的管理员
            Map<String, List<Row>> stringListMap = this.resolveSheetByDimension(sheets);
            // 过滤后，空转
            if (stringListMap.size() == 0) {
                if (errorMap.size() > 0) {
                    this.errorFlag = true;
                    return;
                }
            }
            // 保存用户及对应权限，以及错误信息填充
            this.validPermByDimension(stringListMap);

            // Clears the flag that validPermByDimension set for this file, so a later file
            // recomputes it.
            getPageCache().put("currentUserIsModelManage", "");

            this.errorFlag = errorMap.size() > 0;

        } else {
            this.errorFlag = true;
            getPageCache().remove("baseInfoCheck");
        }
        // Row errors recorded after the last assignment still mark the file as failed.
        if (!errorMap.isEmpty()) {
            errorFlag = true;
        }
    }

    /**
     * Loads every dimension view of the model once per file and indexes it by dimension number and
     * view number, giving the view id and the view group number used by the manage-form checks.
     */
    private void cacheAllViewNumber() {
        Long modelId = getModelId();
        DynamicObject[] dimensionViews = BusinessDataServiceHelper.load("eb_dimensionview",
                "id,number,dimension.number,viewgroup.number", new QFilter("model", "=", modelId).toArray());
        for (DynamicObject dynamicObject : dimensionViews) {
            String dimensionNumber = dynamicObject.getString("dimension.number");
            Map<String, Long> numberIdMap = dimViewNumberIdMap.computeIfAbsent(dimensionNumber, v -> new HashMap<>(16));
            numberIdMap.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
            Map<String, String> viewGroupMap = dimViewGroupNumMap.computeIfAbsent(dimensionNumber, v -> new HashMap<>(16));
            viewGroupMap.put(dynamicObject.getString("number"), dynamicObject.getString("viewgroup.number"));
        }
    }

    /**
     * 保存用户及对应权限，以及错误信息填充
     */
    private void validPermByDimension(Map<String, List<Row>> map) {
        // Records whether the importing user manages this model; validMemberPerm skips the check
        // that the user holds give permission on each imported row when this is true.
        String formType = this.getPageCache().get("formType");
        boolean manager = false;
        Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), true);
        if (modelIds.contains(getModelId())) {
            manager = true;
        }
        getPageCache().put("currentUserIsModelManage", String.valueOf(manager));

        // 从下向上进行校验。不然从上向下，校验【给权限】逻辑时，必须保证下级的【给权限】已经校验且通过了
        ListIterator<Map.Entry<String, List<Row>>> iterator = new ArrayList<>(map.entrySet()).listIterator(map.size());
        // Number-to-id maps of all users and user groups that resolveSheetByDimension cached just
        // before; rows reaching here already passed the existence check against them.
        String totalUser = this.getPageCache().get("totalUser");
        String totalGroup = this.getPageCache().get("totalGroup");
        Map<String, Long> userMap = new HashMap<>(16);
        Map<String, Long> groupMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(totalUser)) {
            userMap = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(totalUser);
        }
        if (StringUtils.isNotEmpty(totalGroup)) {
            groupMap = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(totalGroup);
        }
        while (iterator.hasPrevious()) {
            List<DimMembPermRecord> permList = new ArrayList<>(10);

            Map.Entry<String, List<Row>> entry = iterator.previous();
            String dimensionNumber = entry.getKey();
            Map<String, Map<String, List<Row>>> userDimensionMap = new HashMap<>(16);
            // 当前维度的授权用户，同一维度，可能存在两个相同的用户，（一个用户组|用户，关联了该用户，而该用户自身也设置了权限，此时用户就会在同一维度下出现两次）
            Set<Long> userIds = new HashSet<>(16);
            // The dimension number, or the group code, currently being processed. ValidManagePerm,
            // doValidManagePerm, validMemberPerm and doValidMemberPerm read it from the page
            // cache.
            getPageCache().put("currentDimension", dimensionNumber);
            // 不做管理员权限和自身校验，只校验不合理情况（错误信息需要一条一条写回excel，所以读一条校验一条）
            if (dimensionNumber != null) {
                // Only models that are not EB, and dimensions that are not in View.NoViewDimNums,
                // carry a view column that decides which view a member belongs to.
                boolean needValidView = !isEbModel && !View.NoViewDimNums.contains(dimensionNumber);
                List<Row> data = entry.getValue();
                String[] numSplit = dimensionNumber.split(SPLIT);
                List<String> dimNums = Arrays.asList(numSplit);
                Map<Long, DimMembPermRecord> permRecordMap = new HashMap<>(16);
                for (Row row : data) {
                    Cell typeCell = fileImportUtils.getCell(row, 0);
                    Cell numberCell = fileImportUtils.getCell(row, 1);
                    Cell memberCell = fileImportUtils.getCell(row, 5);
                    String type = fileImportUtils.getCellStringValue(typeCell);
                    String number = fileImportUtils.getCellStringValue(numberCell);
                    String memberNumber = fileImportUtils.getCellStringValue(memberCell);
                    // The member key gets a suffix telling property codes (containing "!") apart
                    // from member codes, using the RangeF7PropertyCataEnum indexes, so the same
                    // text used as member and as property gives different keys.
                    if (memberNumber.contains("!")) {
                        memberNumber = memberNumber + "!" + RangeF7PropertyCataEnum.Property.getIndex();
                    } else {
                        memberNumber = memberNumber + "!" + RangeF7PropertyCataEnum.Member.getIndex();
                    }

                    // For a dimension group the key combines every group dimension. Dimensions are
                    // taken in the order of dimPermGroupNumber, each matched to the column block
                    // (dimension at 3+4j, member at 5+4j) that names it, with the parts joined by
                    // "#" and the final "#" cut off. For group A#B with B in the first block and A
                    // in the second, the key still starts with A's member.
                    if (this.isDimensionGroup) {
                        String[] split = dimPermGroupNumber.split(SPLIT);
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String dimension : split) {
                            for (int j = 0; j < dimPermGroupSize; j++) {
                                String dimensionStr = getCellStringByRowAndIndex(row, 3 + 4 * j);
                                if (StringUtils.equals(dimension, dimensionStr)) {
                                    String memberStr = getCellStringByRowAndIndex(row, 5 + 4 * j);
                                    if (memberStr.contains("!")) {
                                        stringBuilder.append(memberStr).append("!")
                                                .append(RangeF7PropertyCataEnum.Property.getIndex()).append(SPLIT);
                                    } else {
                                        stringBuilder.append(memberStr).append("!")
                                                .append(RangeF7PropertyCataEnum.Member.getIndex()).append(SPLIT);
                                    }
                                }
                            }
                        }
                        memberNumber = stringBuilder.substring(0, stringBuilder.length() - 1);
                    }

                    // Chooses the user or the user group id map by the localized type label; the
                    // ids are collected to load existing permission records for exactly these
                    // users.
                    Long id;
                    if (dimPermImportUtil.getLocalName("user").equals(type)) {
                        id = userMap.get(number);
                    } else {
                        id = groupMap.get(number);
                    }
                    userIds.add(id);

                    // 用户类型##用户编码&&用户ID
                    StringBuilder sb = new StringBuilder();
                    sb.append(type).append(DOUBLE_SPLIT).append(number).append(DOUBLE_AND).append(id);
                    // Rows are grouped by user key and then by member key in file order, so
                    // duplicate rows for the same user and member end up in one list that the
                    // checks below can reject together.
                    Map<String, List<Row>> stringSetMap = userDimensionMap.get(sb.toString());
                    if (stringSetMap == null) {
                        stringSetMap = new LinkedHashMap<>(16);
                        List<Row> rowSet = new ArrayList<>(10);
                        rowSet.add(row);
                        stringSetMap.put(memberNumber, rowSet);
                    } else {
                        List<Row> rows = stringSetMap.computeIfAbsent(memberNumber, v -> new ArrayList<>(10));
                        rows.add(row);
                        stringSetMap.put(memberNumber, rows);
                    }
                    userDimensionMap.put(sb.toString(), stringSetMap);
                }
                Map<String, List<Long>> viewMap = null;
                // 后续的操作，需要查询数据库
                if (MEMBER.equals(formType)) {
                    // 获取数据权限，从bizmodel维度下，数据库已存的记录
                    permRecordMap = MembPermRecordUtil.getUsersPermRecord(getModelId(), getBizModel(), dimNums, userIds, PermGroupEnum.DATA);
                    // 所有的viewGroup-view，提前缓存
                    viewMap = modelCacheHelper.getViewGroupViewsByBusModel(this.getBizModel());
                } else if (MANAGE.equals(formType)) {
                    // 获取管理权限，从bizmodel维度下，数据库已存的记录
                    permRecordMap = MembPermRecordUtil.getUsersPermRecord(getModelId(), getBizModel(), dimNums, userIds, PermGroupEnum.MANAGER);
                }

                for (Map.Entry<String, Map<String, List<Row>>> mapEntry : userDimensionMap.entrySet()) {
                    String key = mapEntry.getKey();
                    String number = "";
                    if (StringUtils.isNotEmpty(key)) {
                        // The user key has the form "type##number&&id". For example
                        // "User##u01&&123" puts "123" under userId and "u01" under userNumber for
                        // the validators below.
                        this.getPageCache().put("userId", key.split(DOUBLE_AND)[1]);
                        String[] split = key.split(DOUBLE_SPLIT);
                        number = split[1].split(DOUBLE_AND)[0];
                        this.getPageCache().put("userNumber", number);
                    }
                    Map<String, List<Row>> value = mapEntry.getValue();
                    Map<String, List<Row>> rowMap = new LinkedHashMap<>(16);
                    Map<String, Row> memberRowMap = new LinkedHashMap<>(16);
                    for (Map.Entry<String, List<Row>> stringSetEntry : value.entrySet()) {
                        List<Row> rows = stringSetEntry.getValue();
                        String memberNumber = stringSetEntry.getKey();
                        // In the member form a user may give one member or property only once per
                        // dimension; when it appears on several rows, all of those rows are marked
                        // and none is imported.
                        if (MEMBER.equals(formType)) {
                            if (CollectionUtils.isNotEmpty(rows)) {
                                if (rows.size() > 1) {
                                    String errorMsg = ResManager.loadResFormat("用户“%1”的维度“%2”的维度成员或属性存在多行", "DimMembPermImportPlugin_28", "epm-eb-formplugin", new Object[]{
                                            number, dimensionNumber
                                    });
                                    for (Row row : rows) {
                                        this.putErrorMsg(row, errorMsg);
                                    }
                                    continue;
                                }
                            } else {
                                continue;
                            }

                            memberRowMap.put(memberNumber, rows.get(0));
                        } else if (MANAGE.equals(formType)) {
                            // 同一行内容，校验多行时，只取第一行，其他行置为错误
                            if (CollectionUtils.isNotEmpty(rows)) {
                                if (rows.size() > 1) {
                                    // In the manage form duplicate member rows are allowed when
                                    // their views belong to different view groups. Rows sharing a
                                    // view group are all rejected; the single row of each other
                                    // group is kept. For example member M on views V1 (group G1)
                                    // and V2 (group G2) keeps both rows, while V1 and V3 both in
                                    // G1 rejects both. Rows whose view number is not a known view
                                    // of the dimension are not kept.
                                    if (needValidView) {
                                        Map<String, Set<Row>> repeatRowMap = new HashMap<>(16);
                                        for (Row row : rows) {
                                            Cell cell = fileImportUtils.getCell(row, 7);
                                            String viewNumber = fileImportUtils.getCellStringValue(cell);
                                            Map<String, String> viewGroupMap = dimViewGroupNumMap.get(dimensionNumber);
                                            if (viewGroupMap != null && viewGroupMap.containsKey(viewNumber)) {
                                                Set<Row> rowSet = repeatRowMap.computeIfAbsent(viewGroupMap.get(viewNumber), v -> new HashSet<>(16));
                                                rowSet.add(row);
                                            }
                                        }
                                        for (Map.Entry<String, Set<Row>> setEntry : repeatRowMap.entrySet()) {
                                            Set<Row> rowSet = setEntry.getValue();
                                            if (CollectionUtils.isNotEmpty(rowSet)) {
                                                if (rowSet.size() > 1) {
                                                    // 成员重复，且同属于一个视图组下
                                                    String errorMsg = ResManager.loadResFormat("用户“%1”的维度“%2”的维度成员或属性存在多行", "DimMembPermImportPlugin_28", "epm-eb-formplugin", new Object[]{
                                                            number, dimensionNumber
                                                    });
                                                    for (Row row : rowSet) {
                                                        this.putErrorMsg(row, errorMsg);
                                                    }
                                                } else {
                                                    List<Row> rowList = rowMap.computeIfAbsent(memberNumber, v -> new ArrayList<>(1));
                                                    rowList.add(rowSet.iterator().next());
                                                }
                                            }
                                        }
                                        continue;
                                    } else {
                                        String errorMsg = ResManager.loadResFormat("用户“%1”的维度“%2”的维度成员或属性存在多行", "DimMembPermImportPlugin_28", "epm-eb-formplugin", new Object[]{
                                                number, dimensionNumber
                                        });
                                        for (Row row : rows) {
                                            this.putErrorMsg(row, errorMsg);
                                        }
                                        continue;
                                    }
                                }
                            } else {
                                continue;
                            }
                            List<Row> rowList = rowMap.computeIfAbsent(memberNumber, v -> new ArrayList<>(1));
                            rowList.add(rows.get(0));
                        }
                    }
                    // 数据权限和管理权限的校验逻辑
                    if (MANAGE.equals(formType)) {
                        // Each user's surviving rows are validated and merged into permList, which
                        // collects the records of every user in this dimension.
                        this.ValidManagePerm(rowMap, permRecordMap, permList);
                    } else if (MEMBER.equals(formType)) {
                        this.validMemberPerm(memberRowMap, permRecordMap, permList, viewMap);
                    }
                }

                // All records built for this dimension are saved together and logged as an import
                // operation.
                MembPermRecordUtil.batchSavePermRecord(permList, dimNums, getBizModel(), getModelId(), MembPermOpType.IMPORT);
            }
        }

    }

    /**
     * Builds "localized user label&&user number" for the importing user, the same form
     * resolveSheetByDimension builds from each row, so rows granting to oneself can be rejected.
     * If the user record is not found, only the label is stored and no row matches.
     */
    private void cacheCurrentUserString() {
        Long userId = UserUtils.getUserId();
        StringBuilder stringBuilder = new StringBuilder(dimPermImportUtil.getLocalName("user"));
        String number = "";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        if (dynamicObject != null) {
            number = dynamicObject.getString("number");
            stringBuilder.append(DOUBLE_AND)
                    .append(number);

        }
        getPageCache().put("currentUser", stringBuilder.toString());
    }

    private void validTemplate(Sheet sheetAt) {
        String formType = this.getPageCache().get("formType");
        // Checks fixed header labels: model label at row 0 column 0, and for the member form the
        // business model and dimension labels in rows 1 and 2, then the title row 4. Any mismatch
        // throws at once rather than adding a row error.
        Row modelRow = fileImportUtils.getRow(sheetAt, 0);
        Row bizModelRow = fileImportUtils.getRow(sheetAt, 1);
        Row dimensionRow = fileImportUtils.getRow(sheetAt, 2);
        String cellStringByRowAndIndex = this.getCellStringByRowAndIndex(dimensionRow, 1);
        int dimensionTempSize = 0;
        // The number of dimensions in a group code on row 2 decides where the permission headers
        // sit; a code without "#" counts as 0.
        if (StringUtils.isNotEmpty(cellStringByRowAndIndex) && cellStringByRowAndIndex.contains(SPLIT)) {
            String[] split = cellStringByRowAndIndex.split(SPLIT);
            dimensionTempSize = split.length;
        }
        Row titleRow = fileImportUtils.getRow(sheetAt, 4);
        String model = this.getCellStringByRowAndIndex(modelRow, 0);
        if (!StringUtils.equals(dimPermImportUtil.getLocalName("model"), model)) {
            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37", "epm-eb-formplugin", new Object[0]));
        }
        if (MEMBER.equals(formType)) {
            String bizModel = this.getCellStringByRowAndIndex(bizModelRow, 0);
            String dimension = this.getCellStringByRowAndIndex(dimensionRow, 0);
            if (!StringUtils.equals(dimPermImportUtil.getLocalName("bizModel"), bizModel)
                    || !StringUtils.equals(dimPermImportUtil.getLocalName("dimension"), dimension)) {
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37", "epm-eb-formplugin", new Object[0]));
            }
            for (int i = 0; i <= dimensionTempSize; i++) {
                String dimensionNumber = this.getCellStringByRowAndIndex(titleRow, 3);
                String memberNumber = this.getCellStringByRowAndIndex(titleRow, 5);
                if (!StringUtils.equals(dimPermImportUtil.getLocalName("dimensionNumber"), dimensionNumber)
                        || !StringUtils.equals(dimPermImportUtil.getLocalName("membOrPropNumber"), memberNumber)) {
                    throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37", "epm-eb-formplugin", new Object[0]));
                }
            }

            // The permission headers start at 7 for a single dimension and shift by 4 per
            // additional group dimension. A two-dimension group expects include, read, write and
            // give at 11, 12, 13 and 14.
            String include =
                    this.getCellStringByRowAndIndex(titleRow, dimensionTempSize == 0 ? 7 : 7 + (dimensionTempSize - 1) * 4);
            String read = this.getCellStringByRowAndIndex(titleRow, dimensionTempSize == 0 ? 8 : 8 + (dimensionTempSize - 1) * 4);
            String write = this.getCellStringByRowAndIndex(titleRow, dimensionTempSize == 0 ? 9 : 9 + (dimensionTempSize - 1) * 4);
            String give = this.getCellStringByRowAndIndex(titleRow, dimensionTempSize == 0 ? 10 : 10 + (dimensionTempSize - 1) * 4);
            if (!StringUtils.equals(dimPermImportUtil.getLocalName("include"), include)
                    || !StringUtils.equals(DimMembPermType.READ.getName(), read)
                    || !StringUtils.equals(DimMembPermType.WRITE.getName(), write)
                    || !StringUtils.equals(DimMembPermType.GIVE.getName(), give)) {
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37", "epm-eb-formplugin", new Object[0]));
            }
        } else if (MANAGE.equals(formType)) {
            String dimensionNumber = this.getCellStringByRowAndIndex(titleRow, 3);
            String membOrPropNumber = this.getCellStringByRowAndIndex(titleRow, 5);
            if (!StringUtils.equals(dimPermImportUtil.getLocalName("dimensionNumber"), dimensionNumber)
                    || !StringUtils.equals(dimPermImportUtil.getLocalName("membOrPropNumber"), membOrPropNumber)) {
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37", "epm-eb-formplugin", new Object[0]));
            }
        }
        // All templates share user type and user number headers in columns 0 and 1 of the title
        // row.
        String userType = this.getCellStringByRowAndIndex(titleRow, 0);
        String userNumber = this.getCellStringByRowAndIndex(titleRow, 1);
        if (!StringUtils.equals(dimPermImportUtil.getLocalName("userType"), userType)
                || !StringUtils.equals(dimPermImportUtil.getLocalName("userNumber"), userNumber)) {
            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Reads a cell of the row as text through the shared file helper.
     */
    private String getCellStringByRowAndIndex(Row row, int index) {
        Cell cell = fileImportUtils.getCell(row, index);
        return fileImportUtils.getCellStringValue(cell);
    }

    /**
     * @return 返回是否校验通过
     */
    private boolean validBaseInfo(Sheet sheetAt) {
        this.validModel(sheetAt);
        String formType = getPageCache().get("formType");
        if (MEMBER.equals(formType)) {
            if (this.errorMap.isEmpty()) {
                String isBGMDModel = getPageCache().get("isBGMDModel");
                // bgmd 业务模型
                if (Boolean.parseBoolean(isBGMDModel)) {
                    this.validBizModel(sheetAt);
                }
            }
            if (this.errorMap.isEmpty()) {
                this.validDimension(sheetAt);
            }
        }
        return this.errorMap.isEmpty();
    }

    /**
     * 维度校验
     */
    private void validDimension(Sheet sheetAt) {
        // Reads the authorized dimension code from row 2 column 1 and caches it. A "#" marks a
        // dimension group; otherwise the code may list single dimensions separated by commas.
        long bizModel = getBizModel();
        Row row = fileImportUtils.getRow(sheetAt, 2);
        Cell dimensionCell = fileImportUtils.getCell(row, 1);
        String dimensionNumber = fileImportUtils.getCellStringValue(dimensionCell);
        getPageCache().put("dimensionNumber", dimensionNumber);
        if (StringUtils.isEmpty(dimensionNumber)) {
            // 该字段不能为空
            String errorMsg = ResManager.loadKDString("授权维度编码为空或不存在", "DimMembPermImportPlugin_54", "epm-eb-formplugin", new Object[0]);
            this.putErrorMsg(row, errorMsg);
        } else {
            String isBGMDModel = (String) getPageCache().get("isBGMDModel");
            this.isDimensionGroup = dimensionNumber.contains(SPLIT);
            if (isDimensionGroup) {
                // Every group dimension must exist in the model. dimGroups is filled in the
                // model's dimension order, not the order written in the file, and the count must
                // match the code.
                List<String> list = Arrays.asList(dimensionNumber.split(SPLIT));
                List<String> dimGroups = new ArrayList<>(list.size());
                modelCacheHelper.getDimensionList().forEach(dimension -> {
                    if (list.contains(dimension.getNumber())) {
                        dimGroups.add(dimension.getNumber());
                    }
                });
                if (dimGroups.size() != list.size()) {
                    String errorMsg = ResManager.loadResFormat("授权维度组合“%1”在体系中不存在", "DimMembPermImportPlugin_61", "epm-eb-formplugin", new Object[]{
                            dimensionNumber
                    });
                    this.putErrorMsg(row, errorMsg);
                    return;
                }

                boolean contains = false;
                // The group must equal one of the configured permission control groups, compared
                // as "#"-joined strings. On a match the group code in model order and its size
                // become the shared group state that column positions rely on later. For example
                // code B#A in a model ordered A, B is compared as A#B.
                List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(this.getModelId(), this.getBizModel());
                for (PermDimGroup permDimGroup : permControlDimGroup) {
                    List<String> dimNums = permDimGroup.getDimNums();
                    if (StringUtils.equals(String.join(SPLIT, dimGroups), String.join(SPLIT, dimNums))) {
                        if (dimNums.size() == dimGroups.size()) {
                            contains = true;
                            dimPermGroupNumber = String.join(SPLIT, dimGroups);
                            dimPermGroupSize = dimGroups.size();
                            break;
                        }
                    }
                }
                if (!contains) {
                    String errorMsg = ResManager.loadResFormat("授权维度组合“%1”在体系中不存在", "DimMembPermImportPlugin_61", "epm-eb-formplugin", new Object[]{
                            dimensionNumber
                    });
                    this.putErrorMsg(row, errorMsg);
                    return;
                }
                // 因为成员不属于任何视图，所以需要所有成员来获取级次
                boolean present = list.stream()
                        .anyMatch(s1 -> SysDimensionEnum.Account.getNumber().equals(s1));
                if (present) {
                    this.initAccountMemberMap();
                }
            } else {
                String[] split = dimensionNumber.split(",");

                QFilter qFilter;
                // For BGMD models only dimensions of the business model count; otherwise all
                // dimensions of the model count.
                if (Boolean.parseBoolean(isBGMDModel)) {
                    DatasetServiceHelper instance = DatasetServiceHelper.getInstance();
                    // Fully qualified because the imported Dimension type is the cache class; this
                    // listing returns the model-layer Dimension type.
                    List<kd.epm.eb.common.model.Dimension> dimensionList = instance.listDimensionBybizmodelId(bizModel);
                    List<Long> ids = dimensionList.stream().map(kd.epm.eb.common.model.Dimension::getId).collect(Collectors.toList());
                    qFilter = new QFilter("id", "in", ids);
                } else {
                    qFilter = new QFilter("model", "=", getModelId());
                }
                List<DynamicObject> collect = Arrays.stream(BusinessDataServiceHelper.load("epm_dimension",
                        "number,id",
                        qFilter.toArray())).collect(Collectors.toList());

                // Each non-empty code must exist in the loaded dimensions and also be one of the
                // model's permission-controlled dimensions. The message names the business model
                // when one is set and the model otherwise.
                for (String s : split) {
                    Optional<DynamicObject> first = collect.stream().filter(dynamicObject -> s.equals(dynamicObject.getString("number"))).findFirst();
                    if (StringUtils.isNotEmpty(s)) {
                        if (!first.isPresent()) {
                            String errorMsg;
                            if (bizModel != 0L) {
                                errorMsg = ResManager.loadResFormat("授权维度%1不在对应业务模型内", "DimMembPermImportPlugin_8", "epm-eb-formplugin", new Object[]{
                                        s
                                });
                            } else {
                                errorMsg = ResManager.loadResFormat("授权维度%1不在对应体系内", "DimMembPermImportPlugin_9", "epm-eb-formplugin", new Object[]{
                                        s
                                });
                            }
                            this.putErrorMsg(row, errorMsg);
                        } else {
                            List<String> dimensions = DimMembPermUtil.getPermControlDim(this.getModelId()).stream().map(BaseCache::getNumber).collect(Collectors.toList());
                            if (!dimensions.contains(s)) {
                                String errorMsg = ResManager.loadResFormat("授权维度“%1”不在对应体系的授权维度中", "DimMembPermImportPlugin_26", "epm-eb-formplugin", new Object[]{
                                        s
                                });
                                this.putErrorMsg(row, errorMsg);
                            }
                        }
                    }
                }
                // dimPermNumber is cached only when every code passed; validMustInput later
                // requires each row's dimension to be contained in it.
                if (this.errorMap.isEmpty()) {
                    getPageCache().put("dimPermNumber", dimensionNumber);

                    // 因为成员不属于任何视图，所以需要所有成员来获取级次
                    boolean present = Arrays.stream(split)
                            .anyMatch(s1 -> SysDimensionEnum.Account.getNumber().equals(s1));
                    if (present) {
                        this.initAccountMemberMap();
                    }

                }
            }
        }
    }

    /**
     * 业务模型校验
     */
    private void validBizModel(Sheet sheetAt) {
        // Finds the business model by the model id and the number in row 1 column 1. On success
        // its id replaces the bizModel page cache value, so the file decides which business model
        // is imported.
        Long modelId = getModelId();
        Row row = fileImportUtils.getRow(sheetAt, 1);
        Cell bizModelCell = fileImportUtils.getCell(row, 1);
        String bizModelNumber = fileImportUtils.getCellStringValue(bizModelCell);
        getPageCache().put("bizModelNumber", bizModelNumber);
        if (StringUtils.isEmpty(bizModelNumber)) {
            // 业务模型编码为空或不存在
            String errorMsg = ResManager.loadKDString("业务模型编码为空或不存在。", "DimMembPermImportPlugin_53", "epm-eb-formplugin", new Object[0]);
            this.putErrorMsg(row, errorMsg);
        } else {
            QFilter qFilter = new QFilter("model", "=", modelId);
            QFilter number = new QFilter("number", "=", bizModelNumber);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", new QFilter[]{qFilter, number});
            if (dynamicObject == null) {
                // 业务模型编码为空或不存在
                String errorMsg = ResManager.loadKDString("业务模型编码为空或不存在。", "DimMembPermImportPlugin_53", "epm-eb-formplugin", new Object[0]);
                this.putErrorMsg(row, errorMsg);
            } else {
                getPageCache().put("bizModel", dynamicObject.getString("id"));
            }
        }
    }

    /**
     * 模型校验
     */
    private void validModel(Sheet sheetAt) {
        // Finds the model by the shownumber in row 0 column 1 and sets isEbModel from its report
        // type, which later decides column positions in the manage form.
        Row row = fileImportUtils.getRow(sheetAt, 0);
        Cell modelCell = fileImportUtils.getCell(row, 1);
        String number = fileImportUtils.getCellStringValue(modelCell);
        getPageCache().put("modelNumber", number);
        if (StringUtils.isEmpty(number)) {
            // 字段不能为空
            String errorMsg = ResManager.loadKDString("体系编码为空或不存在", "DimMembPermImportPlugin_7", "epm-eb-formplugin", new Object[0]);
            this.putErrorMsg(row, errorMsg);
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_model",
                    "reporttype",
                    new QFilter[]{new QFilter("shownumber", "=", number)});
            String formType = getPageCache().get("formType");
            boolean onlyManager = StringUtils.equals(MANAGE, formType);
            if (dynamicObject != null) {
                isEbModel = ApplicationTypeEnum.EB.getIndex().equals(dynamicObject.getString("reporttype"));
                // In the manage form the title row must match the model type: EB models have the
                // manage header at column 7, and other models have view number, view name and
                // manage at 7, 8 and 9. A mismatch throws as a template error.
                if (onlyManager) {
                    Row titleRow = fileImportUtils.getRow(sheetAt, 4);
                    if (isEbModel) {
                        String manage = this.getCellStringByRowAndIndex(titleRow, 7);
                        if (!StringUtils.equals(DimMembPermType.MANAGER.getName(), manage)) {
                            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37", "epm-eb-formplugin", new Object[0]));
                        }
                    } else {
                        String viewNumber = this.getCellStringByRowAndIndex(titleRow, 7);
                        String viewName = this.getCellStringByRowAndIndex(titleRow, 8);
                        String manage = this.getCellStringByRowAndIndex(titleRow, 9);
                        if (!StringUtils.equals(dimPermImportUtil.getLocalName("viewNumber"), viewNumber)
                                || !StringUtils.equals(dimPermImportUtil.getLocalName("viewName"), viewName)
                                || !StringUtils.equals(DimMembPermType.MANAGER.getName(), manage)) {
                            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37", "epm-eb-formplugin", new Object[0]));
                        }
                    }
                }
                // The user must be in the model id set returned for this view, queried with
                // onlyManager true for the manage form and false for the member form. Otherwise a
                // row error is recorded and the caches are not set.
                Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), onlyManager);
                if (!modelIds.contains(dynamicObject.getLong("id"))) {
                    String errorMsg = ResManager.loadResFormat("您不是体系“%1”的管理员", "DimMembPermImportPlugin_23", "epm-eb-formplugin", new Object[]{
                            number
                    });
                    this.putErrorMsg(row, errorMsg);
                } else {
                    // The model found in the file replaces the page cache model id, and the model
                    // cache, property cache and BGMD flag used by all later steps are loaded for
                    // it.
                    this.getPageCache().put("model", dynamicObject.getString("id"));
                    this.modelCacheHelper = ModelCacheContext.getOrCreate((Long) dynamicObject.getLong("id"));
                    this.propCache = MemberPropCacheService.getOrCreate(dynamicObject.getLong("id"));
                    boolean isBGMDModel = ModelServiceHelper.isBGMDModel(dynamicObject.getLong("id"));
                    this.getPageCache().put("isBGMDModel", String.valueOf(isBGMDModel));
                }

            } else {
                String errorMsg = ResManager.loadKDString("体系编码为空或不存在", "DimMembPermImportPlugin_7", "epm-eb-formplugin", new Object[0]);
                this.putErrorMsg(row, errorMsg);
            }

        }

    }

    /**
     * Adds a message to the set for the row's zero-based index. A repeated message is kept once,
     * and the order of messages within a row is not fixed because the set is a HashSet.
     */
    private void putErrorMsg(Row row, String errorMsg) {
        Set<String> strings = this.errorMap.get(row.getRowNum());
        if (CollectionUtils.isEmpty(strings)) {
            strings = new HashSet<>(10);
        }
        strings.add(errorMsg);
        this.errorMap.put(row.getRowNum(), strings);
    }

    /**
     * Names the error file by form type, stores it in the temp file cache and triggers the client
     * download. The stream is closed afterwards, and a close failure is rethrown as a system
     * error.
     */
    private void downloadErrorFile(InputStream inputStream) {
        String formType = this.getPageCache().get("formType");
        String fileName = "";
        if (MANAGE.equals(formType)) {
            fileName = ResManager.loadKDString("维度管理权限导入报错信息.xlsx", "DimMembPermImportPlugin_24", "epm-eb-formplugin", new Object[0]);
        } else if (MEMBER.equals(formType)) {
            fileName = ResManager.loadKDString("成员数据权限导入报错信息.xlsx", "DimMembPermImportPlugin_25", "epm-eb-formplugin", new Object[0]);
        }
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);

        if (StringUtils.isNotEmpty(url)) {
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
        if (null != inputStream) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError,
                        new Object[0]);
            }
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Appends the URLs of newly uploaded attachments to the cached JSON list. Each event entry
        // is a map whose "url" value is taken; the list is stored only when it holds at least one
        // URL.
        UploadListener.super.upload(evt);
        String file_url = this.getPageCache().get("file_url");
        List<String> urls;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));
        }
        if (urls.size() > 0) {
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Removes the URLs of removed attachments from the cached list and stores it again,
        // possibly empty, which confirm then reports as no data.
        String file_url = this.getPageCache().get("file_url");
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            Object[] objects = evt.getUrls();
            for (Object o : objects) {
                String url = (String) ((Map) o).get("url");
                urls.remove(url);
            }
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    /**
     * 返回最后一行
     */
    private int getRealRowNum(Sheet sheet) {
        // Finds the last data row by scanning upward from the sheet's last row down to row 5. A
        // row counts when any cell from column 0 to endValidIndex is non-empty; if none is found 0
        // is returned, and the caller's loop from row 5 then does nothing.
        int lastRowNum = sheet.getLastRowNum();
        int realLastRowNum = 0;
        String formType = getPageCache().get("formType");
        int endValidIndex = 0;
        // endValidIndex is the last permission column: 10 for a single member dimension, 6 + 4*n
        // for a group of n (14 for two), and 7 or 9 for manage on EB or other models. It is read
        // from row 2 of the file itself.
        if (MEMBER.equals(formType)) {
            Row dimensionRow = fileImportUtils.getRow(sheet, 2);
            Cell dimensionNumberCell = fileImportUtils.getCell(dimensionRow, 1);
            String cellStringValue = fileImportUtils.getCellStringValue(dimensionNumberCell);
            if (StringUtils.isNotEmpty(cellStringValue) && cellStringValue.contains(SPLIT)) {
                String[] split = cellStringValue.split(SPLIT);
                endValidIndex = 6 + 4 * split.length;
            } else {
                endValidIndex = 10;
            }
        } else if (MANAGE.equals(formType)) {
            endValidIndex = isEbModel ? 7 : 9;
        }
        for (int i = lastRowNum; i > 4; i--) {
            Row row = sheet.getRow(i);
            if (row != null) {
                boolean isEmpty = true;
                for (int j = 0; j <= endValidIndex; j++) {
                    Cell cell = fileImportUtils.getCell(row, j);
                    String cellStringValue = fileImportUtils.getCellStringValue(cell);
                    if (StringUtils.isNotEmpty(cellStringValue)) {
                        isEmpty = false;
                        break;
                    }
                }
                if (!isEmpty) {
                    realLastRowNum = i;
                    break;
                }
            }
        }
        return realLastRowNum;
    }

    /**
     * 过滤管理员权限，并将相同授权维度的权限数据的行，放到同一个集合里面
     */
    private Map<String, List<Row>> resolveSheetByDimension(XSSFWorkbook sheets) {
        // Groups the valid data rows by dimension number, so each dimension, or the whole group
        // under its code, is validated and saved on its own.
        Sheet sheet = sheets.getSheetAt(0);
        // Map<维度, List<用户+用户组+数据行>>
        Map<String, List<Row>> map = new LinkedHashMap<>(16);
        int realRowNum = this.getRealRowNum(sheet);
        // Must run before the totalUser and totalGroup reads below, because it fills those page
        // cache keys.
        cacheUserAndGroup();
        String currentUser = this.getPageCache().get("currentUser");
        String totalUser = this.getPageCache().get("totalUser");
        String totalGroup = this.getPageCache().get("totalGroup");
        Map<String, Long> userMap = new HashMap<>(16);
        Map<String, Long> groupMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(totalGroup)) {
            groupMap = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(totalGroup);
        }
        if (StringUtils.isNotEmpty(totalUser)) {
            userMap = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(totalUser);
        }
        // Users and user groups that manage the model are skipped silently further down: their
        // rows get neither an error nor an import.
        Set<Long> managersByModel = ModelServiceHelper.getManagersByModel(getModelId(), true, true);
        String formType = this.getPageCache().get("formType");
        // The manage form caches the model's dimension numbers so validMustInput can check each
        // row's dimension against them.
        if (MANAGE.equals(formType)) {
            String[] dimensionNums = modelCacheHelper.getDimensionNums();
            this.getPageCache().put("modelDimension", StringUtils.join(dimensionNums, ","));
        }
        // 下标5的行开始为数据
        for (int i = 5; i <= realRowNum; i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                if (this.validMustInput(row)) {
                    // 维度为下标3的cell
                    Cell dimensionCell = fileImportUtils.getCell(row, 3);
                    // 用户编码为下标1的cell
                    Cell numberCell = fileImportUtils.getCell(row, 1);
                    Cell typeCell = fileImportUtils.getCell(row, 0);
                    String dimension = fileImportUtils.getCellStringValue(dimensionCell);
                    // With a dimension group all rows are grouped under the group code rather than
                    // the dimension in column 3.
                    if (this.isDimensionGroup) {
                        dimension = this.dimPermGroupNumber;
                    }
                    String number = fileImportUtils.getCellStringValue(numberCell);
                    String type = fileImportUtils.getCellStringValue(typeCell);
                    String userNumber = type + DOUBLE_AND + number;
                    // 执行导入用户不能提交权限
                    if (StringUtils.equals(userNumber, currentUser)) {
                        String errorMsg = ResManager.loadResFormat("用户“%1”与执行导入用户相同", "DimMembPermImportPlugin_21", "epm-eb-formplugin", new Object[]{
                                number
                        });
                        this.putErrorMsg(row, errorMsg);
                    } else {

                        boolean needRemove = false;
                        Long currentUserOrGroupId = 0L;
                        // Rows get here only with a user or user group label, since validMustInput
                        // rejects any other type. An unknown number leads to a row error; a
                        // manager id skips the row.
                        if (StringUtils.equals(dimPermImportUtil.getLocalName("user"), type)) {
                            currentUserOrGroupId = userMap.get(number);
                            if (IDUtils.isNull(currentUserOrGroupId)) {
                                needRemove = true;
                            } else if (managersByModel.contains(currentUserOrGroupId)) {
                                continue;
                            }
                        } else if (StringUtils.equals(dimPermImportUtil.getLocalName("userGroup"), type)) {
                            currentUserOrGroupId = groupMap.get(number);
                            if (IDUtils.isNull(currentUserOrGroupId)) {
                                needRemove = true;
                            } else if (managersByModel.contains(currentUserOrGroupId)) {
                                continue;
                            }
                        }
                        if (needRemove) {
                            String errorMsg = ResManager.loadResFormat("“%1”和“%2”为空或者不存在", "DimMembPermImportPlugin_22", "epm-eb-formplugin", new Object[]{
                                    type, number
                            });
                            this.putErrorMsg(row, errorMsg);
                        } else {
                            List<Row> rows;
                            // 该维度下已含有数据
                            if (map.containsKey(dimension)) {
                                rows = map.get(dimension);
                            } else {
                                // 该维度下首次获取到行数据
                                rows = new ArrayList<>(10);
                            }
                            rows.add(row);
                            map.put(dimension, rows);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Loads number-to-id maps of every user and every user group and stores them base64-serialized
     * in the page cache, so row lookups need no query per row. If two entries share a number, the
     * one read later wins.
     */
    private void cacheUserAndGroup() {
        // 缓存所有用户及用户组的编码及id
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryUser", "bos_user", "number,id", new QFilter[0], null);
        Map<String, Long> userMap = new HashMap<>(16);
        Map<String, Long> groupMap = new HashMap<>(16);
        while (dataSet.hasNext()) {
            kd.bos.algo.Row next = dataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            userMap.put(number, id);
        }
        DataSet groupDataSet = QueryServiceHelper.queryDataSet("queryGroup", "bos_usergroup", "number,id",
                new QFilter[0], null);
        while (groupDataSet.hasNext()) {
            kd.bos.algo.Row next = groupDataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            groupMap.put(number, id);
        }
        getPageCache().put("totalUser", SerializationUtils.serializeToBase64(userMap));
        getPageCache().put("totalGroup", SerializationUtils.serializeToBase64(groupMap));
    }

    /**
     * Checks the required cells of one data row and records every problem found rather than
     * stopping at the first, except for a duplicate dimension in a group. The result decides
     * whether the row is grouped for import.
     */
    private boolean validMustInput(Row row) {
        boolean needResolve = true;

        // 校验用户
        Cell typeCell = fileImportUtils.getCell(row, 0);
        String stringCellValue = fileImportUtils.getCellStringValue(typeCell);
        if (!dimPermImportUtil.getLocalName("user").equals(stringCellValue) && !dimPermImportUtil.getLocalName("userGroup").equals(stringCellValue)) {
            needResolve = false;
            // 用户类型为空或不正确
            String errorMsg = ResManager.loadResFormat("用户类型为空或不正确", "DimMembPermImportPlugin_11", "epm-eb-formplugin", new Object[0]);
            this.putErrorMsg(row, errorMsg);
        }
        Cell userNumberCell = fileImportUtils.getCell(row, 1);
        String userNumber = fileImportUtils.getCellStringValue(userNumberCell);
        if (StringUtils.isEmpty(userNumber)) {
            needResolve = false;
            // 用户类型编码为空或不存在
            String errorMsg = ResManager.loadResFormat("用户类型编码为空或不存在", "DimMembPermImportPlugin_12", "epm-eb-formplugin", new Object[0]);
            this.putErrorMsg(row, errorMsg);
        }

        // For a group of n dimensions the row has a block per dimension, with the dimension at
        // 3+4i and the member at 5+4i, followed by include, read, write and give at 3+4n to 6+4n
        // (11 to 14 for two). The dimension check is a substring test on the group code, and each
        // dimension may appear once.
        if (this.isDimensionGroup) {
            if (StringUtils.isNotEmpty(dimPermGroupNumber)) {
                String[] split = dimPermGroupNumber.split(SPLIT);
                int validIndex = 3;
                Set<String> dimensionNumberSet = new HashSet<>(split.length);
                for (int i = 0; i < split.length; i++) {
                    Cell dimensionCell = fileImportUtils.getCell(row, validIndex + i * 4);
                    String dimension = fileImportUtils.getCellStringValue(dimensionCell);
                    if (StringUtils.isEmpty(dimension) || !dimPermGroupNumber.contains(dimension)) {
                        needResolve = false;
                        // 维度为空或者不在授权维度组合内。
                        String errorMsg = ResManager.loadResFormat("维度%1为空或者不在授权维度组合内", "DimMembPermImportPlugin_58", "epm-eb-formplugin", new Object[]{
                                dimension
                        });
                        this.putErrorMsg(row, errorMsg);
                    } else {
                        if (!dimensionNumberSet.add(dimension)) {
                            needResolve = false;
                            // 维度存在重复数据。
                            String errorMsg = ResManager.loadResFormat("维度%1存在重复数据", "DimMembPermImportPlugin_59", "epm-eb-formplugin", new Object[]{
                                    dimension
                            });
                            this.putErrorMsg(row, errorMsg);
                            break;
                        }
                    }
                    Cell memberCell = fileImportUtils.getCell(row, validIndex + 2 + i * 4);
                    String member = fileImportUtils.getCellStringValue(memberCell);
                    if (StringUtils.isEmpty(member)) {
                        needResolve = false;
                        String errorMsg = ResManager.loadResFormat("维度%1的维度成员编码/属性编码为空或者不存在", "DimMembPermImportPlugin_77", "epm-eb-formplugin", new Object[]{
                                dimension
                        });
                        this.putErrorMsg(row, errorMsg);
                    }
                }
                Cell includeCell = fileImportUtils.getCell(row, validIndex + split.length * 4);
                Cell readCell = fileImportUtils.getCell(row, validIndex + split.length * 4 + 1);
                Cell writeCell = fileImportUtils.getCell(row, validIndex + split.length * 4 + 2);
                Cell giveCell = fileImportUtils.getCell(row, validIndex + split.length * 4 + 3);

                String include = fileImportUtils.getCellStringValue(includeCell);
                String read = fileImportUtils.getCellStringValue(readCell);
                String write = fileImportUtils.getCellStringValue(writeCell);
                String give = fileImportUtils.getCellStringValue(giveCell);

                // At least one of the four permission cells must be filled for the row to be
                // imported.
                if (StringUtils.isAllBlank(include, read, write, give)) {
                    needResolve = false;
                    String errorMsg = ResManager.loadResFormat("授权维度组合的权限项都为空", "DimMembPermImportPlugin_60", "epm-eb-formplugin", new Object[]{
                    });
                    this.putErrorMsg(row, errorMsg);
                }
                return needResolve;
            }
        } else {
            Cell dimensionCell = fileImportUtils.getCell(row, 3);
            String dimension = fileImportUtils.getCellStringValue(dimensionCell);
            Cell memberCell = fileImportUtils.getCell(row, 5);
            String member = fileImportUtils.getCellStringValue(memberCell);
            if (StringUtils.isEmpty(member)) {
                needResolve = false;
                String errorMsg = ResManager.loadResFormat("维度“%1”成员编码为空或不存在", "DimMembPermImportPlugin_14", "epm-eb-formplugin", new Object[]{
                        dimension
                });
                this.putErrorMsg(row, errorMsg);
            }
            String formType = this.getPageCache().get("formType");
            if (MEMBER.equals(formType)) {
                String dimensions = this.getDimPermNumber();
                // The row's dimension must occur in the cached authorized dimension code, tested
                // with contains, and the row's permission cells 7 to 10 may not all be blank.
                if (StringUtils.isEmpty(dimensions) || StringUtils.isEmpty(dimension) || !dimensions.contains(dimension)) {
                    needResolve = false;
                    String errorMsg = ResManager.loadResFormat("维度“%1”为空或不在授权维度范围内", "DimMembPermImportPlugin_13", "epm-eb-formplugin", new Object[]{
                            dimension
                    });
                    this.putErrorMsg(row, errorMsg);
                }

                Cell includeCell = fileImportUtils.getCell(row, 7);
                Cell readCell = fileImportUtils.getCell(row, 8);
                Cell writeCell = fileImportUtils.getCell(row, 9);
                Cell giveCell = fileImportUtils.getCell(row, 10);

                String include = fileImportUtils.getCellStringValue(includeCell);
                String read = fileImportUtils.getCellStringValue(readCell);
                String write = fileImportUtils.getCellStringValue(writeCell);
                String give = fileImportUtils.getCellStringValue(giveCell);

                if (StringUtils.isAllBlank(include, read, write, give)) {
                    needResolve = false;
                    String errorMsg = ResManager.loadResFormat("维度成员编码%1的权限项都为空", "DimMembPermImportPlugin_16", "epm-eb-formplugin", new Object[]{
                            member
                    });
                    this.putErrorMsg(row, errorMsg);
                }
            } else if (MANAGE.equals(formType)) {
                String modelDimension = this.getPageCache().get("modelDimension");
                // In the manage form the dimension must exactly equal one of the model's dimension
                // numbers.
                if (StringUtils.isEmpty(modelDimension) || StringUtils.isEmpty(dimension) || !Arrays.asList(modelDimension.split(",")).contains(dimension)) {
                    needResolve = false;
                    String errorMsg = ResManager.loadResFormat("维度%1为空，或不在对应体系内", "DimMembPermImportPlugin_55", "epm-eb-formplugin", new Object[]{
                            dimension
                    });
                    this.putErrorMsg(row, errorMsg);
                }
                // For models that are not EB, when the dimension has views, the view number in
                // column 7 must be one of them unless the member cell holds a property code
                // (containing "!"), which needs no view.
                if (needResolve && !isEbModel) {
                    Map<String, Long> numberIdMap = dimViewNumberIdMap.get(dimension);
                    if (numberIdMap != null && numberIdMap.size() > 0) {
                        Cell viewCell = fileImportUtils.getCell(row, 7);
                        String viewNumber = fileImportUtils.getCellStringValue(viewCell);

                        if (!numberIdMap.containsKey(viewNumber)) {
                            if (StringUtils.isEmpty(member) || !member.contains("!")) {
                                needResolve = false;
                                String errorMsg = ResManager.loadResFormat("维度视图编码%1为空，或不在对应体系内", "DimMembPermImportPlugin_80", "epm-eb-formplugin", new Object[]{
                                        viewNumber
                                });
                                this.putErrorMsg(row, errorMsg);
                            }
                        }
                    }
                }

                // The manage flag may not be blank; its value is checked later in
                // doValidManagePerm.
                int manageIndex = isEbModel ? 7 : 9;
                Cell manageCell = fileImportUtils.getCell(row, manageIndex);
                String manage = fileImportUtils.getCellStringValue(manageCell);

                if (StringUtils.isEmpty(manage)) {
                    needResolve = false;
                    String errorMsg = ResManager.loadResFormat("维度成员编码/属性编码%1的管理权权限项为空", "DimMembPermImportPlugin_43", "epm-eb-formplugin", new Object[]{
                            member
                    });
                    this.putErrorMsg(row, errorMsg);
                }
            }
        }

        return needResolve;
    }

    /**
     * Before building records, drops every member key whose member cannot be found, in the row's
     * view or in the dimension structure, or whose source is COSMIC_INVISIBLE. Property rows are
     * left for doValidManagePerm to check.
     */
    private void ValidManagePerm(Map<String, List<Row>> rowMap,
                                 Map<Long, DimMembPermRecord> permRecordMap,
                                 List<DimMembPermRecord> permList) {
        Iterator<Map.Entry<String, List<Row>>> iterator = rowMap.entrySet()
                .iterator();
        String currentDimension = this.getPageCache().get("currentDimension");
        boolean needValidView = !isEbModel && !View.NoViewDimNums.contains(currentDimension);
        while (iterator.hasNext()) {
            Map.Entry<String, List<Row>> next = iterator.next();
            List<Row> value = next.getValue();
            for (Row row : value) {
                Cell memberCell = fileImportUtils.getCell(row, 5);
                String membOrProp = fileImportUtils.getCellStringValue(memberCell);
                if (membOrProp.contains("!")) {
                    continue;
                }
                Dimension dimension = modelCacheHelper.getDimension(currentDimension);
                Member member;
                if (needValidView) {
                    Cell viewCell = fileImportUtils.getCell(row, 7);
                    String viewNumber = fileImportUtils.getCellStringValue(viewCell);
                    Map<String, Long> numberIdMap = dimViewNumberIdMap.get(currentDimension);
                    member = dimension.getMember(numberIdMap.get(viewNumber), membOrProp);
                } else {
                    member = dimension.getStructOfMember(membOrProp);
                }
                if (member == null || MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(member.getSource())) {
                    String errorMsg = ResManager.loadResFormat("维度成员%1为空或者不存在", "DimMembPermImportPlugin_76", "epm-eb-formplugin", new Object[]{
                            membOrProp
                    });
                    this.putErrorMsg(row, errorMsg);
                    // iterator.remove drops the whole member key with all its rows. The
                    // containsKey test makes a second failing row of the same key skip a second
                    // remove, which the iterator would reject with IllegalStateException.
                    if (rowMap.containsKey(next.getKey())) {
                        iterator.remove();
                    }
                }
            }
        }
        this.doValidManagePerm(rowMap, permRecordMap, permList, needValidView);
    }

    /**
     * Merges one user's manage rows into a single MANAGER record for the current dimension,
     * reusing the record loaded from the database when one exists. Only a true (Y) flag is
     * accepted, and N or other text is reported as a wrong setting, so this import can grant
     * management permission but not revoke it.
     */
    private void doValidManagePerm(Map<String, List<Row>> rowMap,
                                   Map<Long, DimMembPermRecord> permRecordMap,
                                   List<DimMembPermRecord> permList,
                                   boolean needValidView) {
        int manageIndex = isEbModel ? 7 : 9;
        IPageCache pageCache = getPageCache();
        String currentDimension = pageCache.get("currentDimension");
        String userIdStr = this.getPageCache().get("userId");
        long userId = Long.parseLong(userIdStr);
        Dimension dimension = modelCacheHelper.getDimension(currentDimension);
        // If the dimension cannot be found, every remaining row of the user is marked and nothing
        // is built.
        if (dimension == null) {
            String errorMsg = ResManager.loadResFormat("维度%1为空或不存在", "DimMembPermImportPlugin_36", "epm-eb-formplugin", new Object[]{
                    currentDimension
            });
            for (List<Row> value : rowMap.values()) {
                value.forEach(row1 -> this.putErrorMsg(row1, errorMsg));
            }
            return;
        }
        DimMembPermRecord mainPermRecord = null;
        if (permRecordMap != null) {
            mainPermRecord = permRecordMap.get(userId);
        }
        Map<String, DimMembPermDetailRecord[]> refDetailRecordMap = dimPermImportUtil.getRefDetailRecordMap(mainPermRecord, true);
        Long modifierId = UserUtils.getUserId();

        // New detail sequence numbers continue after the details of the existing record, so added
        // entries do not reuse an existing sequence key.
        int seq = mainPermRecord == null ? 0 : mainPermRecord.getAllDetailRecords()
                .size();
        for (Map.Entry<String, List<Row>> entry : rowMap.entrySet()) {
            List<Row> value = entry.getValue();

            for (Row row : value) {
                String rowKey = entry.getKey();
                if (this.errorKeySet.contains(rowKey)) {
                    continue;
                }
                Cell numberCell = fileImportUtils.getCell(row, 5);
                String number = fileImportUtils.getCellStringValue(numberCell);
                boolean isProp = number.contains("!");
                Long viewId = 0L;

                boolean perm;
                String memberStr;
                // Property rows are keyed "propertyId!propertyIndex!0", and Account properties are
                // refused. Member rows are keyed "memberId!memberIndex!viewId", where the view id
                // is that of the row's view, or 0 when no view applies.
                if (isProp) {
                    CustomPropertyValue propertyValue = propCache.getPropertyValue(currentDimension, number);
                    if (propertyValue == null) {
                        String errorMsg = ResManager.loadResFormat("属性成员%1为空或者不存在", "DimMembPermImportPlugin_62", "epm-eb-formplugin", new Object[]{
                                number
                        });
                        this.putErrorMsg(row, errorMsg);
                        continue;
                    }

                    if (SysDimensionEnum.Account.getNumber().equals(currentDimension)) {
                        String errorMsg = ResManager.loadResFormat("维度%1不允许导入属性成员", "DimMembPermImportPlugin_74", "epm-eb-formplugin", new Object[]{
                                currentDimension
                        });
                        this.putErrorMsg(row, errorMsg);
                        continue;
                    }

                    Cell permCell = fileImportUtils.getCell(row, manageIndex);
                    String permStr = this.getPermStringCellValue(permCell);
                    if (!StringUtils.isNotEmpty(permStr) || StringUtils.equals(OTHER, permStr) || !Boolean.parseBoolean(
                            permStr)) {
                        String errorMsg = ResManager.loadResFormat("维度成员%1的%2权限设置有误，已跳过对应权限项", "DimMembPermImportPlugin_15", "epm-eb-formplugin", new Object[]{
                                number,
                                DimMembPermType.MANAGER.getName()
                        });
                        this.putErrorMsg(row, errorMsg);
                        continue;
                    }
                    perm = Boolean.parseBoolean(permStr);
                    memberStr = this.propCache.getPropertyValue(currentDimension, number)
                            .getId()
                            + "!" + RangeF7PropertyCataEnum.Property.getIndex() + "!" + 0;
                } else {
                    Member member;
                    if (needValidView) {
                        Cell viewCell = fileImportUtils.getCell(row, 7);
                        String viewNumber = fileImportUtils.getCellStringValue(viewCell);
                        Map<String, Long> numberIdMap = dimViewNumberIdMap.get(currentDimension);
                        viewId = numberIdMap.get(viewNumber);
                        member = dimension.getMember(viewId, number);
                    } else {
                        member = dimension.getStructOfMember(number);
                    }
                    if (member == null) {
                        String errorMsg = ResManager.loadResFormat("维度成员%1为空或者不存在", "DimMembPermImportPlugin_76", "epm-eb-formplugin", new Object[]{
                                number
                        });
                        this.putErrorMsg(row, errorMsg);
                        continue;
                    }
                    memberStr = member.getId()
                            + "!" + RangeF7PropertyCataEnum.Member.getIndex() + "!" + viewId;
                    Cell permCell = fileImportUtils.getCell(row, manageIndex);
                    String permStr = this.getPermStringCellValue(permCell);
                    if (!StringUtils.isNotEmpty(permStr) || StringUtils.equals(OTHER, permStr) || !Boolean.parseBoolean(
                            permStr)) {
                        String errorMsg = ResManager.loadResFormat("维度成员%1的%2权限设置有误，已跳过对应权限项", "DimMembPermImportPlugin_15", "epm-eb-formplugin", new Object[]{
                                number,
                                DimMembPermType.MANAGER.getName()
                        });
                        this.putErrorMsg(row, errorMsg);
                        continue;
                    }
                    perm = Boolean.parseBoolean(permStr);
                }
                if (!perm) {
                    continue;
                }
                DimMembPermDetailRecord[] permDetailRecords = null;
                String[] split = memberStr.split("!");
                long entryId = GlobalIdUtil.genGlobalLongId();
                // Without an existing record a new MANAGER record is created for the user and
                // model, with the dimension short number wrapped in "!" and business model 0. An
                // existing detail for the same key gets the manager bit ORed into its value, so
                // its other bits stay as they are.
                if (mainPermRecord == null) {
                    long mainId = GlobalIdUtil.genGlobalLongId();
                    mainPermRecord = new DimMembPermRecord(mainId, getModelId(),
                            "!" + dimension.getShortNumber() + "!", userId,
                            0L, PermGroupEnum.MANAGER, modifierId, new Timestamp(TimeServiceHelper.now().getTime()));
                    permDetailRecords = new DimMembPermDetailRecord[1];
                    byte divNum = DimMembPermType.MANAGER.getDivNum();
                    permDetailRecords[0] = new DimMembPermDetailRecord(mainId, entryId, IDUtils.toLong(
                            split[0]), viewId, divNum, seq, !isProp, 0);
                } else {
                    permDetailRecords = refDetailRecordMap.get(memberStr);
                    if (permDetailRecords == null) {
                        permDetailRecords = new DimMembPermDetailRecord[1];
                        byte divNum = DimMembPermType.MANAGER.getDivNum();
                        permDetailRecords[0] = new DimMembPermDetailRecord(mainPermRecord.getId(), entryId,
                                IDUtils.toLong(split[0]), viewId, divNum, seq, !isProp, 0);
                    } else {
                        byte permVal = permDetailRecords[0].getPermVal();
                        permDetailRecords[0].setPermVal((byte) (permVal | DimMembPermType.MANAGER.getDivNum()));
                    }
                }
                this.insertFlag = true;
                // Details are stored under their own sequence number, so an updated existing
                // detail replaces itself while a new one is added under the next number.
                Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
                if (allDetailRecords == null) {
                    allDetailRecords = new HashMap<>(16);
                    mainPermRecord.setAllDetailRecords(allDetailRecords);
                }
                allDetailRecords.put(permDetailRecords[0].getSeq(), permDetailRecords);
                seq++;
            }
        }
        // The record joins the batch once insertFlag is set; that flag belongs to the whole file,
        // not to this user alone.
        if (mainPermRecord != null && this.insertFlag) {
            permList.add(mainPermRecord);
        }
    }

    /**
     * 校验并收集成员数据权限的导入行
     */
    private void validMemberPerm(Map<String, Row> rowMap,
                                 Map<Long, DimMembPermRecord> permRecordMap,
                                 List<DimMembPermRecord> permList,
                                 Map<String, List<Long>> viewMap) {
        String currentUserIsModelManageStr = this.getPageCache().get("currentUserIsModelManage");
        boolean currentUserIsModelManage = Boolean.parseBoolean(currentUserIsModelManageStr);
        Iterator<Map.Entry<String, Row>> iterator = rowMap.entrySet()
                .iterator();
        Long userId = UserUtils.getUserId();

        String[] dimensionSplit = this.dimPermGroupNumber.split(SPLIT);

        // Checks the importing user's own GIVE permission on the group's dimensions, or on the
        // single current dimension, to find out whether they may grant each row.
        DimMemberPermChecker currentUserGivePermChecker;
        if (isDimensionGroup) {
            currentUserGivePermChecker = DimMembPermHelper.getPermChecker(getModelId(), getBizModel(), Arrays.asList(dimensionSplit), userId, DimMembPermType.GIVE);
        } else {
            currentUserGivePermChecker = DimMembPermHelper.getPermChecker(getModelId(), getBizModel(), Lists.newArrayList(this.getPageCache().get("currentDimension")), userId, DimMembPermType.GIVE);
        }

        // 用于数据权限校验时，校验给权限是否正确
        Map<String, Map<String, List<Member>>> allFileDataMemberMap = new HashMap<>(256);
        Map<String, Set<String>> fileLevelKeyMap = new HashMap<>(256);
        // 用于校验重复权限项
        Map<String, Map<String, Set<String>>> allFileRowDataMap = new HashMap<>(16);
        // 用于校验重复权限项,{属性or维度：{权限项：{属性or维度级次：【属性or维度成员Key】}}}
        Map<String, Map<String, Map<String, Set<String>>>> allFilePermLevelMap = new HashMap<>(16);
        String userIdStr = this.getPageCache().get("userId");

        DimMembPermRecord mainPermRecord = null;
        if (permRecordMap != null) {
            mainPermRecord = permRecordMap.get(Long.parseLong(userIdStr));
        }
        Map<String, DimMembPermDetailRecord[]> refDetailRecordMap = dimPermImportUtil.getRefDetailRecordMap(mainPermRecord, false);
        while (iterator.hasNext()) {
            boolean containProp = false;
            Map.Entry<String, Row> next = iterator.next();
            Row row = next.getValue();
            String key = next.getKey();
            Map<String, MemberItem> memberItemMap = new HashMap<>(16);
            // The loop visits each dimension block at column i = 3, 7, 11, ... up to 3 +
            // 4*(size-1); a single dimension runs once at column 3. The permission cells are the
            // same for every block and are read again on each pass.
            int limit = dimPermGroupSize == 0 ? 4 : 3 + 4 * dimPermGroupSize;
            boolean needValid = true;
            Map<String, List<Member>> dimensionMap = new LinkedHashMap<>(this.dimPermGroupSize);
            Map<String, Set<String>> rowDataMap = new HashMap<>(16);
            // 所有导入的权限维度成员级次，如果是维度组合，某一维度级次重复，可能会重复add，故使用Set，增加StringBuilder，用于去重
            Set<StringBuilder> groupLevelSet = new HashSet<>(16);
            StringBuilder idStr = new StringBuilder();
            StringBuilder permKey = new StringBuilder();
            Map<String, Boolean> permMap = new HashMap<>(4);
            for (int i = 3; i < limit; i = i + 4) {
                Cell includeCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 7 : 3 + dimPermGroupSize * 4);
                Cell readCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 8 : 4 + dimPermGroupSize * 4);
                Cell writeCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 9 : 5 + dimPermGroupSize * 4);
                Cell giveCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 10 : 6 + dimPermGroupSize * 4);

                String includeStr = this.getPermStringCellValue(includeCell);
                String readStr = this.getPermStringCellValue(readCell);
                String writeStr = this.getPermStringCellValue(writeCell);
                String giveStr = this.getPermStringCellValue(giveCell);
                // Only Y/N values enter permMap; blank cells and "other" text are left out so the
                // permission key can fall back to the stored value.
                if (StringUtils.isNotEmpty(readStr) && !StringUtils.equals(OTHER, readStr)) {
                    permMap.put("read", Boolean.parseBoolean(readStr));
                }
                if (StringUtils.isNotEmpty(writeStr) && !StringUtils.equals(OTHER, writeStr)) {
                    permMap.put("write", Boolean.parseBoolean(writeStr));
                }
                if (StringUtils.isNotEmpty(giveStr) && !StringUtils.equals(OTHER, giveStr)) {
                    permMap.put("give", Boolean.parseBoolean(giveStr));
                }
                if (StringUtils.isNotEmpty(includeStr) && !StringUtils.equals(OTHER, includeStr)) {
                    permMap.put("include", Boolean.parseBoolean(includeStr));
                }

                String dimensionStr = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row, i));
                String membOrProp = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row, i + 2));
                Set<StringBuilder> levelTemSet = new HashSet<>(16);
                StringBuilder idStrTmp = new StringBuilder();
                // A property counts as level 0 and records its long number with a trailing "!". A
                // missing property, or any property of the Account dimension, clears the row data,
                // records an error and removes the row from rowMap, so the second pass never sees
                // it.
                if (membOrProp.contains("!")) {
                    StringBuilder levelTmp = new StringBuilder();
                    CustomPropertyValue propertyValue = propCache.getPropertyValue(dimensionStr, membOrProp);
                    if (propertyValue == null) {
                        rowDataMap.clear();
                        String errorMsg = ResManager.loadResFormat("维度%1中不存在属性%2", "DimMembPermImportPlugin_63", "epm-eb-formplugin", new Object[]{
                                dimensionStr,
                                membOrProp
                        });
                        this.putErrorMsg(row, errorMsg);
                        iterator.remove();
                        break;
                    } else {
                        if (SysDimensionEnum.Account.getNumber().equals(dimensionStr)) {
                            rowDataMap.clear();
                            String errorMsg = ResManager.loadResFormat("维度%1不允许导入属性成员", "DimMembPermImportPlugin_74", "epm-eb-formplugin", new Object[]{
                                    dimensionStr
                            });
                            this.putErrorMsg(row, errorMsg);
                            iterator.remove();
                            break;
                        }

                        // Rows containing a property skip the importer's give check.
                        needValid = false;

                        rowDataMap.put(dimensionStr, Sets.newHashSet(propertyValue.getLongNumber() + "!"));
                        levelTmp.append("0").append("!");
                        idStrTmp.append(propertyValue.getId())
                                .append("!")
                                .append(RangeF7PropertyCataEnum.Property.getIndex())
                                .append(SPLIT);
                        levelTemSet.add(levelTmp);
                        containProp = true;

                        // The id part is appended after the parts gathered so far when the
                        // dimension's position in the group code is at or after the block it was
                        // read from, and put in front otherwise; connectLevelStr receives the same
                        // direction so level strings follow the same order.
                        if (this.dimPermGroupSize > 0) {
                            for (int j = 0; j < dimensionSplit.length; j++) {
                                if (dimensionSplit[j].equals(dimensionStr)) {
                                    if (4 * j + 3 >= i) {
                                        dimPermImportUtil.connectLevelStr(groupLevelSet, levelTemSet, true);
                                        idStr.append(idStrTmp);
                                    } else {
                                        dimPermImportUtil.connectLevelStr(groupLevelSet, levelTemSet, false);
                                        idStr = idStrTmp.append(idStr);
                                    }
                                }
                            }
                        } else {
                            dimPermImportUtil.connectLevelStr(groupLevelSet, levelTemSet, true);
                            idStr.append(idStrTmp);
                        }
                    }
                } else {
                    // Several members may match one number, one per level they occur on. The first
                    // gives the id used in the key and the give check, while all of them add their
                    // levels.
                    List<Member> members = dimPermImportUtil.getMember(dimensionStr, membOrProp, true, viewMap, modelCacheHelper, accountMemberMap);
                    if (CollectionUtils.isEmpty(members)) {
                        rowDataMap.clear();
                        dimensionMap.clear();
                        String errorMsg = ResManager.loadResFormat("维度%1的成员%2为空或不存在。", "DimMembPermImportPlugin_35", "epm-eb-formplugin", new Object[]{
                                dimensionStr,
                                membOrProp
                        });
                        this.putErrorMsg(row, errorMsg);
                        iterator.remove();
                        break;
                    }
                    Member member = members.get(0);
                    MemberItem memberItem = new MemberItem(true, member.getId());
                    memberItemMap.put(dimensionStr, memberItem);

                    // 会有相同级次的成员
                    members.forEach(mem -> {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(mem.getLevel()).append("!");
                        levelTemSet.add(stringBuilder);
                    });

                    // 维度成员id
                    idStrTmp.append(member.getId())
                            .append("!")
                            .append(RangeF7PropertyCataEnum.Member.getIndex())
                            .append(SPLIT);

                    dimensionMap.put(dimensionStr, members);
                    rowDataMap.put(dimensionStr, Sets.newHashSet(member.getLongNumber()));

                    if (this.dimPermGroupSize > 0) {
                        for (int j = 0; j < dimensionSplit.length; j++) {
                            if (dimensionSplit[j].equals(dimensionStr)) {
                                if (4 * j + 3 >= i) {
                                    dimPermImportUtil.connectLevelStr(groupLevelSet, levelTemSet, true);
                                    idStr.append(idStrTmp);
                                } else {
                                    dimPermImportUtil.connectLevelStr(groupLevelSet, levelTemSet, false);
                                    idStr = idStrTmp.append(idStr);
                                }
                            }
                        }
                    } else {
                        dimPermImportUtil.connectLevelStr(groupLevelSet, levelTemSet, true);
                        idStr.append(idStrTmp);
                    }
                }
            }
            // rowMap.containsKey skips rows already removed above. The check that the importer may
            // grant the row runs only for non-managers and for rows without properties.
            if (!currentUserIsModelManage && rowMap.containsKey(key)) {
                if (needValid) {
                    boolean check = currentUserGivePermChecker.check(memberItemMap);
                    if (!check) {
                        String errorMsg = ResManager.loadKDString("您没有授权该行数据的功能权限", "DimMembPermImportPlugin_19", "epm-eb-formplugin", new Object[0]);
                        this.putErrorMsg(row, errorMsg);
                        iterator.remove();
                    }
                }
            }
            // The permission key joins read, write, give and include with "_", taking file values
            // and falling back to the stored values of the same combination. For example Y, blank,
            // N, blank with a stored write of true and no stored include gives
            // "true_true_false_null".
            if (StringUtils.isNotEmpty(idStr)) {
                String dataKey = idStr.substring(0, idStr.length() - 1);
                if (permMap.containsKey("read")) {
                    permKey.append(permMap.get("read")).append("_");
                } else {
                    Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, refDetailRecordMap, DimMembPermType.READ);
                    permKey.append(permFromDatabase).append("_");
                }

                if (permMap.containsKey("write")) {
                    permKey.append(permMap.get("write")).append("_");
                } else {
                    Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, refDetailRecordMap, DimMembPermType.WRITE);
                    permKey.append(permFromDatabase).append("_");
                }

                if (permMap.containsKey("give")) {
                    permKey.append(permMap.get("give")).append("_");
                } else {
                    Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, refDetailRecordMap, DimMembPermType.GIVE);
                    permKey.append(permFromDatabase).append("_");
                }

                if (permMap.containsKey("include")) {
                    permKey.append(permMap.get("include"));
                } else {
                    Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, refDetailRecordMap,
                            DimMembPermType.DATAPERMEXTENDS);
                    permKey.append(permFromDatabase);
                }

            }
            // Rows are indexed by property or member type, then permission key, then level string
            // with the trailing "!" cut, for the duplicate check. Member rows are also indexed by
            // level for finding parent and child combinations inside the file.
            if (rowDataMap.size() > 0) {
                if (containProp) {
                    Map<String, Map<String, Set<String>>> propMap = allFilePermLevelMap.computeIfAbsent("prop", v -> new HashMap<>(256));
                    Map<String, Set<String>> levelNumberMap = propMap.computeIfAbsent(permKey.toString(), v -> new HashMap<>(16));
                    groupLevelSet.forEach(groupLevel -> {
                        String substring = groupLevel.substring(0, groupLevel.length() - 1);
                        Set<String> strings = levelNumberMap.computeIfAbsent(substring, v -> new HashSet<>(256));
                        strings.add(key);
                    });
                } else {
                    Map<String, Map<String, Set<String>>> memberMap = allFilePermLevelMap.computeIfAbsent("member", v -> new HashMap<>(256));
                    Map<String, Set<String>> levelNumberMap = memberMap.computeIfAbsent(permKey.toString(), v -> new HashMap<>(16));
                    groupLevelSet.forEach(groupLevel -> {
                        String substring = groupLevel.substring(0, groupLevel.length() - 1);
                        Set<String> strings = levelNumberMap.computeIfAbsent(substring, v -> new HashSet<>(256));
                        strings.add(key);
                    });
                    if (dimensionMap.size() > 0) {
                        allFileDataMemberMap.put(key, dimensionMap);
                        groupLevelSet.forEach(groupLevel -> {
                            String substring = groupLevel.substring(0, groupLevel.length() - 1);
                            Set<String> levelKeys = fileLevelKeyMap.computeIfAbsent(substring, v -> new HashSet<>(256));
                            levelKeys.add(key);
                        });
                    }
                }
                allFileRowDataMap.put(key, rowDataMap);
            }
        }
        this.doValidMemberPerm(rowMap,
                permRecordMap,
                permList,
                allFileDataMemberMap,
                fileLevelKeyMap,
                allFileRowDataMap,
                allFilePermLevelMap,
                refDetailRecordMap,
                viewMap);
    }

    /**
     * Second pass that turns each remaining member row into detail records of the user's DATA
     * record. It parses and checks the permission cells, requires read when write is set, checks
     * give against parents and children, rejects group rows that repeat a related combination's
     * permissions, and then creates or updates details.
     */
    private void doValidMemberPerm(Map<String, Row> rowMap,
                                   Map<Long, DimMembPermRecord> permRecordMap,
                                   List<DimMembPermRecord> permList,
                                   Map<String, Map<String, List<Member>>> allFileDataMemberMap,
                                   Map<String, Set<String>> fileLevelKeyMap,
                                   Map<String, Map<String, Set<String>>> allFileRowDataMap,
                                   Map<String, Map<String, Map<String, Set<String>>>> allFilePermLevelMap,
                                   Map<String, DimMembPermDetailRecord[]> refDetailRecordMap,
                                   Map<String, List<Long>> viewMap) {
        String userIdStr = this.getPageCache().get("userId");
        long userId = Long.parseLong(userIdStr);
        DimMembPermRecord mainPermRecord = null;
        String currentDimension = this.getPageCache().get("currentDimension");
        String[] dimSplit;
        if (dimPermGroupSize > 0) {
            dimSplit = dimPermGroupNumber.split(SPLIT);
        } else {
            dimSplit = currentDimension.split(SPLIT);
        }

        List<Dimension> dimensionList = new ArrayList<>(dimSplit.length);
        for (String dim : dimSplit) {
            dimensionList.add(modelCacheHelper.getDimension(dim));
        }

        if (permRecordMap != null) {
            mainPermRecord = permRecordMap.get(userId);
        }
        //key:存储格式：（memberId+"!"+memberType）作为维度组合的key，多个拼接，'!'连接,{维度组合key:{重复权限项，需要给上级的集合：【维度组合key】}}
        Map<String, Map<String, Map<String, Set<String>>>> dataPermMap = dimPermImportUtil.getRefPermMap(mainPermRecord, dimensionList, propCache, viewMap, accountIdMemberMap);
        //{(父维度组合key):{"child":[(子维度组合key)]}}
        Map<String, Map<String, Set<String>>> dataMemberOrPropMap = dimPermImportUtil.getDataMemberOrProp(mainPermRecord, dimensionList, propCache, viewMap, accountIdMemberMap);
        //{"属性或维度":{"属性或维度成员级次key":【属性成员card/维度成员】}}
        Map<String, Map<String, Map<String, List<Member>>>> dataLevelKeyMap = dimPermImportUtil.getDataLevelKeyMap(mainPermRecord, dimensionList, viewMap, accountIdMemberMap);

        // New detail sequence numbers continue after the existing record's details.
        int seq = mainPermRecord == null ? 0 : mainPermRecord.getAllDetailRecords()
                .size();
        Long modifierId = UserUtils.getUserId();
        String[] dimensionSplit = this.dimPermGroupNumber.split(SPLIT);

        for (Map.Entry<String, Row> entry : rowMap.entrySet()) {
            String rowKey = entry.getKey();
            if (this.errorKeySet.contains(rowKey)) {
                continue;
            }
            Row row = entry.getValue();

            boolean childCheck = true;
            boolean parentCheck = true;
            boolean needInsertInclude = false;
            boolean needInsertRead = false;
            boolean needInsertWrite = false;
            boolean needInsertGive = false;
            Map<String, Boolean> permMap = new HashMap<>(4);
            StringBuilder membOrPropIdStr = new StringBuilder();
            int limit = this.dimPermGroupSize == 0 ? 1 : this.dimPermGroupSize;
            boolean needValidGivePerm = true;
            boolean basePermValid = true;
            boolean isAllPropOrVir = true;
            boolean containProp = false;
            Map<String, List<Member>> currentMemberMap = new HashMap<>(limit);
            //维度组合中维度下所有的级次记录，之后包括用于获取上下级关系的子维度组合
            Set<StringBuilder> groupLevelSet = new HashSet<>(16);
            // Visits one dimension block per group dimension, with the dimension at 3+4i and the
            // member or property at 5+4i; a single dimension has only the block at column 3.
            for (int i = 0; i < limit; i++) {
                Cell dimensionCell = fileImportUtils.getCell(row, i == 0 ? 3 : 3 + i * 4);
                Cell membOrPropCell = fileImportUtils.getCell(row, i == 0 ? 5 : 5 + i * 4);

                Cell includeCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 7 : 3 + dimPermGroupSize * 4);
                Cell readCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 8 : 4 + dimPermGroupSize * 4);
                Cell writeCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 9 : 5 + dimPermGroupSize * 4);
                Cell giveCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 10 : 6 + dimPermGroupSize * 4);
                String dimension = fileImportUtils.getCellStringValue(dimensionCell);
                Dimension helperDimension = modelCacheHelper.getDimension(dimension);
                // An unknown dimension marks every row of this user and stops the user's import.
                if (helperDimension == null) {
                    String errorMsg = ResManager.loadResFormat("维度%1为空或不存在", "DimMembPermImportPlugin_36", "epm-eb-formplugin", new Object[]{
                            dimension
                    });
                    for (Row _row : rowMap.values()) {
                        this.putErrorMsg(_row, errorMsg);
                    }
                    return;
                }

                String membOrPropNum = fileImportUtils.getCellStringValue(membOrPropCell);
                // The permission cells are parsed only in the first block, since they are shared
                // by the whole row.
                if (permMap.size() == 0) {
                    // 权限设置：可包含维度内所有成员/属性
                    String includeStr = this.getPermStringCellValue(includeCell);
                    // 权限设置：数据可读
                    String readStr = this.getPermStringCellValue(readCell);
                    // 权限设置：数据可写
                    String writeStr = this.getPermStringCellValue(writeCell);
                    // 权限设置：数据可提交
                    String giveStr = this.getPermStringCellValue(giveCell);
                    // 读、写、给权限值全为空，则跳出
                    if (StringUtils.isAllBlank(readStr, writeStr, giveStr)) {
                        needValidGivePerm = false;
                        basePermValid = false;
                        String errorMsg = ResManager.loadKDString("当前行对应权限均为空，已跳过该条数据处理", "DimMembPermImportPlugin_64", "epm-eb-formplugin", new Object[0]);
                        this.putErrorMsg(row, errorMsg);
                        break;
                    }

                    Boolean include = null;
                    Boolean read = null;
                    Boolean write = null;
                    Boolean give = null;
                    StringBuilder errorPermItem = new StringBuilder();
                    // 暂不考虑：
                    // 1. 上级数据权限不一致，由上级数据向下级维度统一权限，再进行权限数据存储
                    // 2. 子级数据权限不一致
                    if (StringUtils.isNotEmpty(readStr) && !StringUtils.equals(OTHER, readStr)) {
                        needInsertRead = true;
                        read = Boolean.parseBoolean(readStr);
                    } else if (StringUtils.equals(OTHER, readStr)) {
                        errorPermItem.append(DimMembPermType.READ.getName())
                                .append("、");
                    }
                    if (StringUtils.isNotEmpty(writeStr) && !StringUtils.equals(OTHER, writeStr)) {
                        needInsertWrite = true;
                        write = Boolean.parseBoolean(writeStr);
                    } else if (StringUtils.equals(OTHER, writeStr)) {
                        errorPermItem.append(DimMembPermType.WRITE.getName())
                                .append("、");
                    }
                    if (StringUtils.isNotEmpty(includeStr) && !StringUtils.equals(OTHER, includeStr)) {
                        needInsertInclude = true;
                        include = Boolean.parseBoolean(includeStr);
                    } else if (StringUtils.equals(OTHER, includeStr)) {
                        errorPermItem.append(DimMembPermType.DATAPERMEXTENDS.getName())
                                .append("、");
                    }
                    if (StringUtils.isNotEmpty(giveStr) && !StringUtils.equals(OTHER, giveStr)) {
                        needInsertGive = true;
                        give = Boolean.parseBoolean(giveStr);
                    } else if (StringUtils.equals(OTHER, giveStr)) {
                        errorPermItem.append(DimMembPermType.GIVE.getName())
                                .append("、");
                    }
                    if (StringUtils.isNotEmpty(errorPermItem)) {
                        String errorMsg = ResManager.loadResFormat("维度成员%1的%2权限设置有误，已跳过对应权限项", "DimMembPermImportPlugin_15", "epm-eb-formplugin", new Object[]{
                                membOrPropNum,
                                errorPermItem.deleteCharAt(errorPermItem.length() - 1)
                        });
                        this.putErrorMsg(row, errorMsg);
                        basePermValid = false;
                        break;
                    }
                    permMap.put("read", read);
                    permMap.put("write", write);
                    permMap.put("give", give);
                    permMap.put("include", include);
                }
                // Rows whose property or member failed the lookups in validMemberPerm were already
                // removed from this same rowMap.
                boolean isProp = membOrPropNum.contains("!");
                //tempLevelSet存储当前权限项的所有级次数据，dimPermGroupSize>0时，默认所有同权限的【成员or属性】都在同一个权限记录
                Set<StringBuilder> tempLevelSet = new HashSet<>(16);
                long membOrPropId;
                if (isProp) {
                    StringBuilder levelTmp = new StringBuilder();
                    membOrPropId = propCache.getPropertyValue(dimension, membOrPropNum).getId();
                    levelTmp.append("0").append("!");
                    tempLevelSet.add(levelTmp);
                    containProp = true;
                } else {
                    List<Member> members = dimPermImportUtil.getMember(dimension, membOrPropNum, false, viewMap, modelCacheHelper, accountMemberMap);
                    // 会有相同级次的成员，此处只使用第一个。
                    membOrPropId = members.get(0).getId();
                    isAllPropOrVir = false;
                    currentMemberMap.put(dimension, members);

                    members.forEach(memb -> {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(memb.getLevel()).append("!");
                        tempLevelSet.add(stringBuilder);
                    });
                }
                StringBuilder tmp = new StringBuilder();
                tmp.append(membOrPropId)
                        .append("!")
                        .append(isProp ? RangeF7PropertyCataEnum.Property.getIndex() : RangeF7PropertyCataEnum.Member.getIndex())
                        .append(SPLIT);
                // Builds the combination key and level set in the same way as validMemberPerm:
                // parts whose group position is at or after the current block are appended, and
                // earlier ones are put in front.
                if (this.dimPermGroupSize > 0) {
                    for (int j = 0; j < dimensionSplit.length; j++) {
                        if (dimensionSplit[j].equals(dimension)) {
                            if (j >= i) {
                                dimPermImportUtil.connectLevelStr(groupLevelSet, tempLevelSet, true);
                                membOrPropIdStr.append(tmp);
                            } else {
                                dimPermImportUtil.connectLevelStr(groupLevelSet, tempLevelSet, false);
                                membOrPropIdStr = tmp.append(membOrPropIdStr);
                            }
                        }
                    }
                } else {
                    dimPermImportUtil.connectLevelStr(groupLevelSet, tempLevelSet, true);
                    membOrPropIdStr.append(tmp);
                }
                // A property anywhere in the row turns off the give consistency checks.
                if (isProp) {
                    needValidGivePerm = false;
                }
            }

            // Uses the combination key without its final "#".
            if (basePermValid) {
                boolean readWriteLogic = this.validReadWriteLogic(row, refDetailRecordMap, membOrPropIdStr.substring(0, membOrPropIdStr.length() - 1));
                if (!readWriteLogic) {
                    basePermValid = false;
                }
            }
            // Include is stored only when at least one part is a member; rows made only of
            // properties never set it.
            if (isAllPropOrVir) {
                needInsertInclude = false;
            }
            String substring = "";
            if (basePermValid) {
                substring = membOrPropIdStr.substring(0, membOrPropIdStr.length() - 1);
            }
            // 只要有未导入的权限项，且数据库中有相关这条数据的权限项，则视为提交数据存在该权限项
            if (permMap.get("read") == null) {
                Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(substring, refDetailRecordMap, DimMembPermType.READ);
                permMap.put("read", permFromDatabase);
            }
            if (permMap.get("write") == null) {
                Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(substring, refDetailRecordMap, DimMembPermType.WRITE);
                permMap.put("write", permFromDatabase);
            }
            //用于判断没有导入是否后有值
            Boolean databaseGive = dimPermImportUtil.getPermFromDatabase(substring, refDetailRecordMap, DimMembPermType.GIVE);
            permMap.putIfAbsent("give", databaseGive);
            Boolean databaseInclude = dimPermImportUtil.getPermFromDatabase(substring, refDetailRecordMap, DimMembPermType.DATAPERMEXTENDS);
            permMap.putIfAbsent("include", databaseInclude);
            // Give checks run only for valid rows without properties, and only when give is being
            // imported. A single dimension checks the member hierarchy directly; a group checks
            // related combinations.
            if (basePermValid && needValidGivePerm) {
                // 将已导入&&原数据 合并后。根据合并后的权限数据，查找需要新添加的权限数据，与之比较，检查是否存在【给权限】的逻辑问题。
                String[] strings = substring.split(SPLIT);
                // 1. 单维度时，查询上级维度集合，同属一个维度组合，所以只选择待导入获取
                if (strings.length == 1) {
                    if (needInsertGive) {
                        String dimension = this.getCellStringByRowAndIndex(row, 3);
                        // 2. 获取上级维度集合，向上递归，排除当前末级数据
                        // 2.1 获取级次
                        String memberNumber = this.getCellStringByRowAndIndex(row, 5);
                        List<Member> members = dimPermImportUtil.getMember(dimension, memberNumber, false, viewMap, modelCacheHelper, accountMemberMap);
                        // 2.2 下级集合
                        List<Member> children = new ArrayList<>(10);
                        // 2.3 上层集合
                        Set<String> longNumberSet = new HashSet<>(16);
                        // With give set to true, every child of the matched members must also have
                        // give. With give set to false, no ancestor in a member's long number may
                        // have give, so each matched member's long number is collected for that
                        // check.
                        for (Member member : members) {
                            String longNumber = member.getLongNumber();
                            Boolean give = permMap.get("give");
                            if (BooleanUtils.isTrue(give)) {
                                children.addAll(this.modelCacheHelper.getChildren(member, false));
                                longNumber = "";
                            }
                            if (StringUtils.isNotEmpty(longNumber)) {
                                longNumberSet.add(longNumber);
                            }
                        }
                        // 3. 查询上级维度集合是否有权限，收纳错误父节点，统一提示
                        Set<String> errorParentNumbers = new HashSet<>(16);
                        // Each long number is split at "!" and every ancestor other than the
                        // member itself is checked, first in the file's give cell (column 10) and
                        // otherwise in the stored record. For example member CN with long number
                        // All!Asia!CN and give N is refused if Asia has give set to true.
                        for (String longNumber : longNumberSet) {
                            String[] split = longNumber.split("!");
                            for (String s : split) {
                                if (!StringUtils.equals(s, memberNumber)) {
                                    Row parentRow = rowMap.get(s + "!1");
                                    // 父节点有可能在权限导入的excel里，有可能是已保存在数据库中
                                    Boolean parentPerm;
                                    if (parentRow != null) {
                                        Cell parentPermCell = fileImportUtils.getCell(parentRow, 10);
                                        String parentPermStr = this.getPermStringCellValue(parentPermCell);
                                        if (StringUtils.isNotEmpty(parentPermStr) && !StringUtils.equals(OTHER, parentPermStr)) {
                                            parentPerm = Boolean.parseBoolean(parentPermStr);
                                        } else {
                                            parentPerm = dimPermImportUtil.getPermFromDatabase(dimPermImportUtil.getMember(dimension, s, false, viewMap, modelCacheHelper, accountMemberMap)
                                                    .get(0)
                                                    .getId() + "!" + RangeF7PropertyCataEnum.Member.getIndex(), refDetailRecordMap, DimMembPermType.GIVE);
                                        }
                                    } else {
                                        parentPerm = dimPermImportUtil.getPermFromDatabase(dimPermImportUtil.getMember(dimension, s, false, viewMap, modelCacheHelper, accountMemberMap)
                                                .get(0)
                                                .getId() + "!" + RangeF7PropertyCataEnum.Member.getIndex(), refDetailRecordMap, DimMembPermType.GIVE);
                                    }
                                    if (parentPerm != null && parentPerm.equals(true)) {
                                        parentCheck = false;
                                        errorParentNumbers.add(s);
                                    }
                                }
                            }
                            if (!parentCheck && CollectionUtils.isNotEmpty(errorParentNumbers)) {
                                String join = String.join("、", errorParentNumbers);
                                String errorMsg = ResManager.loadResFormat("维度成员%1与上级维度成员%2的%3权限逻辑不一致", "DimMembPermImportPlugin_17", "epm-eb-formplugin", new Object[]{
                                        memberNumber,
                                        join,
                                        DimMembPermType.GIVE.getName()
                                });
                                this.putErrorMsg(row, errorMsg);
                            }
                        }
                        // 校验下级集合
                        Set<String> errorChildNumbers = new HashSet<>(16);
                        // A child row in the file must give true, either in its own cell or, when
                        // blank or invalid, by its stored value; a missing value also fails. A
                        // child only in the database fails only on an explicit stored false.
                        for (Member child : children) {
                            String childNumber = child.getNumber();
                            Row childRow = rowMap.get(childNumber + "!1");
                            String databaseKey = child.getId() + "!" + RangeF7PropertyCataEnum.Member.getIndex();
                            if (childRow != null) {
                                Cell childPermCell = fileImportUtils.getCell(childRow, 10);
                                String childPermStr = this.getPermStringCellValue(childPermCell);
                                Boolean childPerm;
                                if (!StringUtils.isNotEmpty(childPermStr) || StringUtils.equals(OTHER, childPermStr)) {
                                    childPerm = dimPermImportUtil.getPermFromDatabase(databaseKey, refDetailRecordMap, DimMembPermType.GIVE);
                                } else {
                                    childPerm = Boolean.parseBoolean(childPermStr);
                                }
                                if (childPerm == null || childPerm.equals(false)) {
                                    childCheck = false;
                                    errorChildNumbers.add(child.getNumber());
                                }
                            } else {
                                Boolean childPerm = dimPermImportUtil.getPermFromDatabase(databaseKey, refDetailRecordMap, DimMembPermType.GIVE);
                                if (childPerm != null && childPerm.equals(false)) {
                                    childCheck = false;
                                    errorChildNumbers.add(child.getNumber());
                                }
                            }
                        }
                        if (!childCheck && CollectionUtils.isNotEmpty(errorChildNumbers)) {
                            String join = String.join("、", errorChildNumbers);
                            String errorMsg = ResManager.loadResFormat("维度成员%1与下级维度成员%2的%3权限逻辑不一致", "DimMembPermImportPlugin_44", "epm-eb-formplugin", new Object[]{
                                    memberNumber,
                                    join,
                                    DimMembPermType.GIVE.getName()
                            });
                            this.putErrorMsg(row, errorMsg);
                        }

                        // A give conflict drops only the give item; read, write and include of the
                        // row may still be saved.
                        if (!childCheck || !parentCheck) {
                            needInsertGive = false;
                        }
                    }
                } else {
                    // For a group the related combinations come from the file indexes and the
                    // stored levels as "child" and "parent" key sets. The give cell of a group row
                    // is at 6 + 4*size, and checking stops at the first conflict.
                    if (needInsertGive) {
                        Map<String, Set<String>> refRowMap = dimPermImportUtil.getCurrentRefRowMap(allFileDataMemberMap,
                                fileLevelKeyMap,
                                currentMemberMap,
                                dataLevelKeyMap,
                                membOrPropIdStr.substring(0, membOrPropIdStr.length() - 1),
                                groupLevelSet,
                                dimensionSplit);

                        Boolean give = permMap.get("give");
                        if (BooleanUtils.isTrue(give)) {
                            Set<String> set = refRowMap.get("child");
                            if (CollectionUtils.isNotEmpty(set)) {
                                for (String key : set) {
                                    Row childRow = rowMap.get(key);
                                    if (childRow != null) {
                                        Cell childPermCell = fileImportUtils.getCell(childRow, 6 + 4 * this.dimPermGroupSize);
                                        String childGiveStr = this.getPermStringCellValue(childPermCell);
                                        if (!StringUtils.isNotEmpty(childGiveStr) || StringUtils.equals(OTHER, childGiveStr)) {
                                            Boolean hasPerm = dimPermImportUtil.getPermFromDatabase(key, refDetailRecordMap, DimMembPermType.GIVE);
                                            if (hasPerm == null || hasPerm.equals(false)) {
                                                String errorNumber = "";
                                                if (refDetailRecordMap.containsKey(key)) {
                                                    errorNumber = this.transIdToNumber(key);
                                                } else {
                                                    errorNumber = key.replace("!1", "").replace("!2", "");
                                                }
                                                String errorMsg = ResManager.loadResFormat("当前维度组合与下级维度组合%1的%2权限逻辑不一致", "DimMembPermImportPlugin_65", "epm-eb-formplugin", new Object[]{
                                                        errorNumber,
                                                        DimMembPermType.GIVE.getName()
                                                });
                                                this.putErrorMsg(row, errorMsg);
                                                needInsertGive = false;
                                                break;
                                            }
                                        } else {
                                            boolean childGive = Boolean.parseBoolean(childGiveStr);
                                            if (!childGive) {
                                                String errorMsg = ResManager.loadResFormat("当前维度组合与下级维度组合%1的%2权限逻辑不一致", "DimMembPermImportPlugin_65", "epm-eb-formplugin", new Object[]{
                                                        key.replace("!1", "").replace("!2", ""),
                                                        DimMembPermType.GIVE.getName()
                                                });
                                                this.putErrorMsg(row, errorMsg);
                                                needInsertGive = false;
                                                break;
                                            }
                                        }
                                    } else {
                                        Boolean hasPerm = dimPermImportUtil.getPermFromDatabase(key, refDetailRecordMap, DimMembPermType.GIVE);
                                        if (hasPerm != null && hasPerm.equals(false)) {
                                            String errorNumber = this.transIdToNumber(key);
                                            String errorMsg = ResManager.loadResFormat("当前维度组合与下级维度组合%1的%2权限逻辑不一致", "DimMembPermImportPlugin_65", "epm-eb-formplugin", new Object[]{
                                                    errorNumber,
                                                    DimMembPermType.GIVE.getName()
                                            });
                                            this.putErrorMsg(row, errorMsg);
                                            needInsertGive = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            Set<String> set = refRowMap.get("parent");
                            if (CollectionUtils.isNotEmpty(set)) {
                                for (String key : set) {
                                    Row parentRow = rowMap.get(key);
                                    if (parentRow != null) {
                                        Cell parentPermCell = fileImportUtils.getCell(parentRow, 6 + 4 * this.dimPermGroupSize);
                                        String parentGiveStr = this.getPermStringCellValue(parentPermCell);
                                        if (StringUtils.isNotEmpty(parentGiveStr) && !StringUtils.equals(OTHER, parentGiveStr)) {
                                            boolean parentGive = Boolean.parseBoolean(parentGiveStr);
                                            if (parentGive) {
                                                String errorMsg = ResManager.loadResFormat("当前维度组合与上级维度组合%1的%2权限逻辑不一致", "DimMembPermImportPlugin_66", "epm-eb-formplugin", new Object[]{
                                                        key.replace("!1", "").replace("!2", ""),
                                                        DimMembPermType.GIVE.getName()
                                                });
                                                this.putErrorMsg(row, errorMsg);
                                                needInsertGive = false;
                                                break;
                                            }
                                        } else {
                                            Boolean hasPerm = dimPermImportUtil.getPermFromDatabase(key, refDetailRecordMap, DimMembPermType.GIVE);
                                            if (hasPerm != null && hasPerm.equals(true)) {
                                                String errorNumber = this.transIdToNumber(key);
                                                String errorMsg = ResManager.loadResFormat("当前维度组合与上级维度组合%1的%2权限逻辑不一致", "DimMembPermImportPlugin_66", "epm-eb-formplugin", new Object[]{
                                                        errorNumber,
                                                        DimMembPermType.GIVE.getName()
                                                });
                                                this.putErrorMsg(row, errorMsg);
                                                needInsertGive = false;
                                                break;
                                            }
                                        }
                                    } else {
                                        Boolean hasPerm = dimPermImportUtil.getPermFromDatabase(key, refDetailRecordMap, DimMembPermType.GIVE);
                                        if (hasPerm != null && hasPerm.equals(true)) {
                                            String errorNumber = this.transIdToNumber(key);
                                            String errorMsg = ResManager.loadResFormat("当前维度组合与上级维度组合%1的%2权限逻辑不一致", "DimMembPermImportPlugin_66", "epm-eb-formplugin", new Object[]{
                                                    errorNumber,
                                                    DimMembPermType.GIVE.getName()
                                            });
                                            this.putErrorMsg(row, errorMsg);
                                            needInsertGive = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // When give or include is not imported, the stored value (false when none) goes into
            // permMap so the duplicate check compares complete permission sets.
            if (basePermValid) {
                // 已经处理过的权限数据，仍需要保存入表
                if (!needInsertGive) {
                    permMap.put("give", databaseGive != null && databaseGive);
                }
                if (!needInsertInclude) {
                    permMap.put("include", databaseInclude != null && databaseInclude);
                }
                // For groups, a row is refused when its permission set equals that of a related
                // combination in the file or the database; the message lists their keys with the
                // type suffixes removed.
                if (this.isDimensionGroup) {
                    Set<String> repeatPermKeys = dimPermImportUtil.validRepeatPerm(rowKey,
                            permMap,
                            currentMemberMap,
                            allFileRowDataMap,
                            dataPermMap,
                            dataMemberOrPropMap,
                            allFilePermLevelMap,
                            groupLevelSet,
                            containProp);
                    if (CollectionUtils.isNotEmpty(repeatPermKeys)) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String repeatPermKey : repeatPermKeys) {
                            if (StringUtils.isNotEmpty(repeatPermKey)) {
                                stringBuilder.append(repeatPermKey.replace("!1", "").replace("!2", ""))
                                        .append("、");
                            }
                        }
                        if (StringUtils.isNotEmpty(stringBuilder)) {
                            String msg = ResManager.loadResFormat("当前维度成员与维度成员%1权限设置一致且成员间存在上下级关系，请检查", "DimMembPermImportPlugin_71", "epm-eb-formplugin", new Object[]{
                                    stringBuilder.substring(0, stringBuilder.length() - 1)
                            });
                            this.putErrorMsg(row, msg);
                            basePermValid = false;
                        }
                    }
                }
            }
            // A record is written only when read, write or give is imported; include alone never
            // creates a detail.
            if (basePermValid && (needInsertRead || needInsertWrite || needInsertGive)) {
                DimMembPermDetailRecord[] permDetailRecords = null;
                List<String> dimNums = new ArrayList<>(dimPermGroupSize == 0 ? 1 : dimPermGroupSize);
                if (this.dimPermGroupSize > 0) {
                    dimNums.addAll(Arrays.asList(dimensionSplit));
                } else {
                    dimNums.add(this.getPageCache().get("currentDimension"));
                }
                String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, dimNums, false);
                // A new DATA record for the user, model, business model and dimension short
                // numbers gets one detail per group position. Each detail carries the member or
                // property id, the view id when the member is a ViewMember, a zero value and the
                // shared sequence number.
                if (mainPermRecord == null) {
                    long mainId = GlobalIdUtil.genGlobalLongId();
                    mainPermRecord = new DimMembPermRecord(mainId, getModelId(), dimShortNumsStr,
                            userId, getBizModel(), PermGroupEnum.DATA, modifierId, new Timestamp(TimeServiceHelper.now().getTime()));
                    String[] membOrPropIds = substring.split(SPLIT);
                    //membOrPropIds.length:存在导入的成员科目和数据都为空的情况，这里不留存，因已经在前置校验中过滤掉
                    permDetailRecords = new DimMembPermDetailRecord[dimPermGroupSize == 0 ? 1 : dimPermGroupSize];
                    for (int i = 0; i < permDetailRecords.length; i++) {
                        long entryId = GlobalIdUtil.genGlobalLongId();
                        String membOrPropId = membOrPropIds[i];
                        String[] split = membOrPropId.split("!");
                        // 此处一定是维度还是属性成员，已在前面校验了
                        boolean isMember = split[1].contains(RangeF7PropertyCataEnum.Member.getIndex());
                        Long viewId = 0L;

                        Member memberById = dimPermImportUtil.getSourceMemberById(dimSplit[i], IDUtils.toLong(split[0]),
                                modelCacheHelper, getBizModel(), accountIdMemberMap);
                        if (isMember) {
                            if (memberById instanceof ViewMember) {
                                viewId = ((ViewMember) memberById).getViewId();
                            }
                        }
                        permDetailRecords[i] = new DimMembPermDetailRecord(mainId, entryId, IDUtils.toLong(
                                split[0]), viewId, (byte) 0, seq, isMember, i);
                    }
                } else {

                    // An existing record reuses the stored details for the same combination key,
                    // so imported bits are set on them; otherwise new details are created as
                    // above.
                    permDetailRecords = refDetailRecordMap.get(substring);
                    if (permDetailRecords == null) {
                        permDetailRecords = new DimMembPermDetailRecord[dimPermGroupSize == 0 ? 1 : dimPermGroupSize];
                        String[] membOrPropIds = substring.split(SPLIT);
                        for (int i = 0; i < permDetailRecords.length; i++) {
                            long entryId = GlobalIdUtil.genGlobalLongId();
                            String membOrPropId = membOrPropIds[i];
                            String[] split = membOrPropId.split("!");
                            // 此处一定是维度还是属性成员，已在前面校验了
                            boolean isMember = split[1].contains(RangeF7PropertyCataEnum.Member.getIndex());
                            Long viewId = 0L;
                            Member memberById = dimPermImportUtil.getSourceMemberById(dimSplit[i], IDUtils.toLong(split[0]),
                                    modelCacheHelper, getBizModel(), accountIdMemberMap);
                            if (isMember) {
                                if (memberById instanceof ViewMember) {
                                    viewId = ((ViewMember) memberById).getViewId();
                                }
                            }

                            permDetailRecords[i] = new DimMembPermDetailRecord(mainPermRecord.getId(), entryId,
                                    IDUtils.toLong(split[0]), viewId, (byte) 0, seq, isMember, i);
                        }
                    }
                }

                // Each imported item sets its bit to the file value on all details of the
                // combination.
                if (needInsertInclude) {
                    this.insertFlag = true;
                    dimPermImportUtil.setDetailRecord(permDetailRecords, DimMembPermType.DATAPERMEXTENDS,
                            permMap.get("include"));
                }
                if (needInsertRead) {
                    this.insertFlag = true;
                    dimPermImportUtil.setDetailRecord(permDetailRecords, DimMembPermType.READ, permMap.get("read"));
                }
                if (needInsertWrite) {
                    this.insertFlag = true;
                    dimPermImportUtil.setDetailRecord(permDetailRecords, DimMembPermType.WRITE, permMap.get("write"));
                }
                if (needInsertGive) {
                    this.insertFlag = true;
                    dimPermImportUtil.setDetailRecord(permDetailRecords, DimMembPermType.GIVE, permMap.get("give"));
                }
                Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
                if (allDetailRecords == null) {
                    allDetailRecords = new HashMap<>(16);
                    mainPermRecord.setAllDetailRecords(allDetailRecords);
                }
                // Details are stored under their own sequence number, so reused details overwrite
                // themselves and new ones add an entry.
                allDetailRecords.put(permDetailRecords[0].getSeq(), permDetailRecords);
                seq++;
            }
        }
        // The record joins the batch once this file has inserted anything.
        if (mainPermRecord != null && this.insertFlag) {
            permList.add(mainPermRecord);
        }
    }

    /**
     * Converts a "#"-joined combination key into member numbers for messages. Each part has "!1"
     * removed, is parsed as an id and is looked up in the group dimension at the same position;
     * ids that resolve to no member are left out of the "#"-joined result.
     */
    private String transIdToNumber(String key) {
        String[] dimensions = this.dimPermGroupNumber.split(SPLIT);
        String[] split = key.split(SPLIT);
        StringBuilder memberNumber = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            String replace = split[i].replace("!1", "");
            Member memberById = dimPermImportUtil.getSourceMemberById(dimensions[i], Long.parseLong(replace), modelCacheHelper, getBizModel(), accountIdMemberMap);
            if (memberById != null) {
                memberNumber.append(memberById.getNumber()).append("#");
            }
        }
        return memberNumber.substring(0, memberNumber.length() - 1);
    }

    /**
     * Collects Account members by number and by id. For the member form on a model that is neither
     * EB nor BG, only members of the business model's datasets are gathered; otherwise all members
     * of the dimension. A number held by more than one member keeps whichever the set yields last.
     */
    private void initAccountMemberMap() {
        Set<Member> memberSet = new HashSet<>(16);
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
        String formType = this.getPageCache().get("formType");
        // 科目维度，成员不脱离数据
        if (MEMBER.equals(formType)) {
            if (ModelUtil.isEbOrBgModel(getModelId())) {
                memberSet.addAll(dimension.getAllMembers());
            } else {
                List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(getBizModel());
                for (Long datasetId : datasetIds) {
                    memberSet.addAll(dimension.getAllMembersByDataSetId(datasetId));
                }
            }

        } else {
            memberSet.addAll(dimension.getAllMembers());
        }
        for (Member member : memberSet) {
            this.accountMemberMap.put(member.getNumber(), member);
            this.accountIdMemberMap.put(member.getId(), member);
        }
    }

    /**
     * Refuses the row when write is true while read is not true, each taken from the file or, when
     * blank or invalid there, from the stored record. For example write Y with read blank and no
     * stored read fails and skips the row.
     */
    private boolean validReadWriteLogic(Row row,
                                        Map<String, DimMembPermDetailRecord[]> refDetailRecordMap,
                                        String memberStr) {
        // 数据可读
        Cell readCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 8 : 4 + dimPermGroupSize * 4);
        // 数据可写
        Cell writeCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 9 : 5 + dimPermGroupSize * 4);

        String readStr = this.getPermStringCellValue(readCell);
        String writeStr = this.getPermStringCellValue(writeCell);

        Boolean read;
        if (!StringUtils.isNotEmpty(readStr) || StringUtils.equals(OTHER, readStr)) {
            read = dimPermImportUtil.getPermFromDatabase(memberStr, refDetailRecordMap, DimMembPermType.READ);
        } else {
            read = Boolean.parseBoolean(readStr);
        }
        Boolean write;
        if (!StringUtils.isNotEmpty(writeStr) || StringUtils.equals(OTHER, writeStr)) {
            write = dimPermImportUtil.getPermFromDatabase(memberStr, refDetailRecordMap, DimMembPermType.WRITE);
        } else {
            write = Boolean.parseBoolean(writeStr);
        }
        if (Boolean.TRUE.equals(write) && !Boolean.TRUE.equals(read)) {
            String errorMsg = ResManager.loadResFormat("设置数据写入权限必须设置数据读取权限，该行数据已跳过处理", "DimMembPermImportPlugin_18", "epm-eb-formplugin", new Object[0]);
            this.putErrorMsg(row, errorMsg);
            return false;
        }
        return true;
    }

    /**
     * Normalizes a permission cell: Y or y gives "true", N or n gives "false", blank gives null,
     * and any other text, such as "Yes", gives "other".
     */
    private String getPermStringCellValue(Cell cell) {
        String stringCellValue = fileImportUtils.getCellStringValue(cell);
        if ("Y".equalsIgnoreCase(stringCellValue)) {
            stringCellValue = "true";
        } else if ("N".equalsIgnoreCase(stringCellValue)) {
            stringCellValue = "false";
        } else if (StringUtils.isEmpty(stringCellValue)) {
            stringCellValue = null;
        } else {
            stringCellValue = OTHER;
        }
        return stringCellValue;
    }

    /**
     * The page cache flag is set by confirm only for files that had errors and holds the latest
     * such file's result. When it is "true" the parent is told the import partly succeeded.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String insertFlag = this.getPageCache().get("insertFlag");
        if ("true".equals(insertFlag)) {
            this.getView().returnDataToParent(ResManager.loadKDString("部分导入成功", "DimMembPermImportPlugin_27", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * The single-dimension code cached by validDimension after all its codes passed; it is null
     * otherwise, which makes every member-form row fail the dimension check.
     */
    private String getDimPermNumber() {
        return (String) this.getPageCache().get("dimPermNumber");
    }
}
