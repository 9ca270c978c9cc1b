/*
 * Imports member relation rows from an uploaded Excel file into one relation scheme, and serves a
 * blank template for that scheme. The upload and removal listeners keep the uploaded URLs in the
 * page cache under "file_url". Clicking OK reads the file, checks the header row and then each
 * data row against the current DimRelation, which is deserialized from the parent view. It then
 * turns the rows into epm_dimmemberrelation objects, updates matching records and inserts the
 * rest, and returns a count and a repeat flag to the parent. toObj writes the "select" page-cache
 * entry, which lists the dimension field names; saveImportData, getExitsMemRelationDyMap and
 * getMemRelationDyKey all read it, so conversion must run before saving.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimRelDao;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.PropRangeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excel.CellDropdown;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 成员关系表导入
 */
public class DimensionRelationUploadPlugin extends AbstractFormPlugin implements UploadListener {

    protected static Log log = LogFactory.getLog(DimensionRelationUploadPlugin.class);

    /**
     * Custom-parameter key under which the caller passes the relation scheme id as a string;
     * getSchemeId reads it.
     */
    private static final String CURRENT_SCHEME_ID = "currentNodeId";

    /**
     * Template workbook used both for the blank template download and for the error report.
     */
    private static final String TEMPPATH = "dimensionrelation/dimensionrelation.xlsx";
    /**
     * Separator appended after each dimension value and placed between the start and end period
     * ids when getMemRelationDyKey builds a relation key.
     */
    private static final String SPILTSTR = "$_$";

    /**
     * Routes the OK and download buttons to click(), and registers this plugin on the attachment
     * panel so upload() and afterRemove() receive file events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btndownload"});
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the "newandcover" control and caps the attachment panel at one file through its
        // maxatmcount metadata.
        getView().setVisible(Boolean.FALSE, "newandcover");
        // 创建时添加最大上传附件控制数据
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("maxatmcount", 1);
        getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                importData();
                break;
            case "btndownload":
                downloadTemplate();
                break;
            default:
        }
    }

    /**
     * Reads the Base64-serialized DimRelation that the parent view keeps in its page cache under
     * "dimRelation". It returns null when that entry is missing or empty.
     */
    private DimRelation getCurRelation() {
        DimRelation dimRelation = null;
        String relationCache = this.getView().getParentView().getPageCache().get("dimRelation");
        if(StringUtils.isNotEmpty(relationCache)){
            dimRelation = (DimRelation) SerializationUtils.deSerializeFromBase64(relationCache);
        }
        return dimRelation;
    }

    private void importData() {

        DimRelation curRelation = getCurRelation();

        // When there is no relation, the dialog stays open and nothing is returned to the parent.
        if(curRelation == null){
            //如果拿不到当前的关系，直接导入失败
            return;
        }

        int count = 0;

        // The "head" custom parameter holds the expected column titles, and its size sets how many
        // columns are read. validExcel expects every title to contain "(" followed by a key.
        List<String> head = (List<String>) this.getView().getFormShowParameter().getCustomParam("head");
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 2, 0, head.size());
        String fileUrl = this.getPageCache().get("file_url");
        Map<String, Object> resultMap = new HashMap<>(10);
        // The count is preset to 0, so an empty file reports zero imported rows.
        resultMap.put("count", count);

        List<String[]> dataList = ExcelImExportUtils.getInstance().read(fileUrl, sheet);
        if (CollectionUtils.isEmpty(dataList)) {
            getView().returnDataToParent(resultMap);
            getView().close();
            return;
        }

        Map<Integer, String> headKey = new HashMap<>(16);

        // Gathers the non-null view ids of every dimension entry so all view rows can be fetched
        // in one call and later matched by number.
        List<Long> viewIds = curRelation.getDimMap().values().stream().
                flatMap(e -> e.getViewIds().stream()).filter(IDUtils::isNotNull).collect(Collectors.toList());

        Map<Long, DynamicObject> viewInfo = DimensionViewServiceHelper.getInstance().getViewInfoById(viewIds);

        //校验Excel
        if (!validExcel(dataList, head, headKey, curRelation, viewInfo)) {
            // A count of -1 tells the parent that validation failed; the error workbook has
            // already been offered for download.
            resultMap.put("count", -1);
            getView().returnDataToParent(resultMap);
            getView().close();
            return;
        }
        //excel转成实体对象
        List<DynamicObject> mapObjList = toObj(dataList, headKey, curRelation, viewInfo);
        //保存导入进来的数据
        count = saveImportData(mapObjList);
        resultMap.put("count", count);
        // By this point validExcel has removed the header row, so dataList.size() is the number of
        // data rows. saveImportData skips any row whose key repeats one earlier in the file. For
        // example, 5 rows where two share the same dimension members and periods save 4 records,
        // and repeat is set to true.
        if(count!=dataList.size()){
            //有重复
            resultMap.put("repeat",true);
        } else {
            resultMap.put("repeat",false);
        }
        getView().returnDataToParent(resultMap);
        getView().close();

    }

    /**
     * Finds the id of the custom property value with the given number under the given property.
     * The property id string must parse as a long. queryOne yields no row when nothing matches.
     */
    private DynamicObject getProperty(String property, String number) {
        QFilter qFilter = new QFilter("property", "=", Long.parseLong(property));
        QFilter qFilter1 = new QFilter("number", "=", number);
        return QueryServiceHelper.queryOne("eb_custompropertyvalue", "id", new QFilter[]{qFilter, qFilter1});
    }

    /**
     * 校验Excel
     *
     * @param dataList 数据
     * @param head     头
     * @return {@link Boolean}
     */
    private Boolean validExcel(List<String[]> dataList, List<String> head, Map<Integer, String> headKey, DimRelation curRelation, Map<Long, DynamicObject> viewInfo) {
        // Checks the header row first. For each cell, the text between the first "(" and the next
        // "(" is taken, one trailing ")" is removed and the result is trimmed. It is then compared
        // with the same part of the expected title at that index. For example, the cell "Name
        // (ABC) " and the expected "Name(ABC)" both give "ABC", which is stored in headKey under
        // that column index. A cell without "(" is a header error.
        if (dataList == null || dataList.size() == 0) {
            return Boolean.FALSE;
        }

        Long modelId = getModelId();

        // 表头校验
        String[] strings = dataList.get(0);
        List<ExcelImExportUtils.ErrorMark> errorMarkList = new ArrayList<>(16);
        for (int i = 0; i < strings.length; i++) {
            String headStr = StringUtils.trim(strings[i]);
            Boolean hasErr = Boolean.FALSE;
            if (!StringUtils.isEmpty(headStr) && headStr.contains("(")) {
                String number = headStr.split("\\(")[1];
                String numberKey = number;
                if (number.endsWith(")")) {
                    numberKey = number.substring(0, number.length() - 1);
                }
                numberKey = StringUtils.trim(numberKey);
                String headNumber = StringUtils.trimToEmpty(head.get(i)).split("\\(")[1];
                String headNumberKey = headNumber;
                if (headNumber.endsWith(")")) {
                    headNumberKey = headNumber.substring(0, headNumber.length() - 1);
                }
                headNumberKey = StringUtils.trim(headNumberKey);
                if (numberKey.equals(headNumberKey)) {
                    // When two columns share a key, only the first column index is mapped, so
                    // values in the later column are ignored.
                    if(!headKey.containsValue(headNumberKey)){
                        headKey.put(i, headNumberKey);
                    }
                } else {
                    hasErr = Boolean.TRUE;
                }
            } else {
                hasErr = Boolean.TRUE;
            }
            // Checking stops at the first bad header column, and a single mark is recorded for row
            // 0.
            if (hasErr) {
                errorMarkList.add(new ExcelImExportUtils.ErrorMark(0, ResManager.loadKDString("维度头导入错误。", "DimensionRelationUploadPlugin_15", "epm-eb-formplugin")));
                dataList.set(0, strings);
                break;
            }
        }

        // 如果校验有错，则输出：
        if (CollectionUtils.isNotEmpty(errorMarkList)) {
            // On a header error the exported data still contains the header row, because it has
            // not been removed yet.
            exportExcel(dataList, errorMarkList);
            return Boolean.FALSE;
        } else {
            // 去除表头
            dataList.remove(0);
        }

        //获取缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        if(curRelation == null){
            return Boolean.FALSE;
        }

        // Re-keys the relation entries by dimension number, because headKey holds numbers. If two
        // entries share a number, the later one wins.
        Map<String, DimRelationEntry> relationDimMap = curRelation.getDimMap().values().stream().collect(Collectors.toMap(DimRelationEntry::getDimNumber, v -> v, (o1, o2) -> o2));

        // 循环行对象，校验成员和属性
        for (int j = 0; j < dataList.size(); j++) {

            Member startMember = null;
            Member endMember = null;

            String[] dataArr = dataList.get(j);
            // Each failed check breaks out of this column loop, so a row gets at most one error
            // mark. startMember and endMember are reset for every row.
            for (Map.Entry<Integer, String> entry : headKey.entrySet()) {
                String value = dataArr[entry.getKey()];
                String headField = StringUtils.trim(entry.getValue());

                // Status, period, range and view columns skip the member check here, but they
                // still reach the range and period checks below.
                if (null == head || "status".equals(headField)
                        || "startperiod".equals(headField) || "endperiod".equals(headField)
                        || headField.contains("Range") || headField.contains("view")) {

                    //状态、期间、范围和视图列不在此校验

                }
                //属性导入校验
                else {
                    if (StringUtils.isEmpty(value)) {
                        errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager.loadResFormat("%1的成员不允许为空。", "DimensionRelationUploadPlugin_0", "epm-eb-formplugin", headField)));
                        break;
                    }

                    //非法维度列直接报错
                    DimRelationEntry relationEntry = relationDimMap.get(headField);
                    if(relationEntry == null){
                        errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager.loadResFormat("%1不是有效维度成员。",
                                "DimensionRelationUploadPlugin_24", "epm-eb-formplugin", headField)));
                        break;
                    }

                    // A non-zero property id means this column holds a custom property value. The
                    // value must be the number of one of that property's values for the dimension.
                    Long propertyId = relationEntry.getPropertyId();
                    if(propertyId != 0L){
                        CustomProperty customProperty = memberPropCache.getProperty(propertyId);
                        List<CustomPropertyValue> propertyValues = memberPropCache.getPropertyValuesByProp(relationEntry.getDimNumber(),propertyId);
                        List<String> propertyValueNumbers = propertyValues.stream().map(CustomPropertyValue::getNumber).collect(Collectors.toList());
                        if (!propertyValueNumbers.contains(value)){
                            errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager.loadResFormat("%1不是属性“%2”的成员。",
                                    "DimensionRelationUploadPlugin_16", "epm-eb-formplugin", value,customProperty.getNumber())));
                            break;
                        }
                    }else {
                        //属性和视图特殊处理
                        Long viewId = 0L;

                        //非特殊维度才看是否要校验视图
                        if(!View.NoViewDimNums.contains(headField)){
                            //检查视图
                            String viewNumber = dataArr[entry.getKey() + 3];
                            if(!StringUtils.isNotEmpty(viewNumber)){
                                errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager.loadResFormat("%1非维度“%2”的维度视图。",
                                        "DimensionRelationUploadPlugin_5", "epm-eb-formplugin", viewNumber,headField)));
                                break;
                            }

                            // The view must belong to this entry's dimension id and must also be
                            // one of the view ids configured on the relation entry.
                            Optional<DynamicObject> optional = viewInfo.values().stream().
                                    filter(e->e.getLong("dimension") == relationEntry.getDimensionId().longValue() && viewNumber.equals(e.getString("number"))).findFirst();
                            DynamicObject dynamicObject = optional.orElse(null);

                            if(dynamicObject == null || !relationEntry.getViewIds().contains(dynamicObject.getLong("id"))){
                                errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager.loadResFormat("%1非维度“%2”的维度视图。", "DimensionRelationUploadPlugin_5", "epm-eb-formplugin",viewNumber,headField)));
                                break;
                            }

                            viewId = dynamicObject.getLong("id");
                        }

                        // Dimensions without views are looked up with view id 0.
                        Member member = modelCache.getMember(headField, viewId, value);
                        if (member == null) {
                            errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager.loadResFormat("%1非维度“%2”的成员。", "DimensionRelationUploadPlugin_1", "epm-eb-formplugin", value,headField)));
                            break;
                        }
                        Member rootMember =  modelCache.getRootMember(headField, viewId);
                        // Rejects the root member of the dimension or view, and also a value equal
                        // to the dimension number itself.
                        if(value.equals(rootMember.getNumber()) || value.equals(headField)){
                            errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager.loadResFormat("%1不允许为“%2”的根成员。", "DimensionRelationUploadPlugin_23", "epm-eb-formplugin", value,headField)));
                            break;
                        }
                    }
                }

                //校验范围导入
                if(headField.contains("Range")){

                    headField = headField.trim();
                    if(headField.contains(" ")){
                        headField = headField.substring(headField.lastIndexOf(" ")+1);
                    }
                    String rangeDim = headField.replace("Range", "");

                    DimRelationEntry relationEntry = relationDimMap.get(rangeDim);
                    if(relationEntry == null){
                        errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager.loadResFormat("%1不是有效维度成员。",
                                "DimensionRelationUploadPlugin_24", "epm-eb-formplugin", headField)));
                        break;
                    }

                    Long propertyId = relationEntry.getPropertyId();

                    Boolean rangeIsValid = false;

                    // Property columns parse the cell as a PropRangeEnum and test it against
                    // VALID_PROP_RANGE. Dimension columns parse it as a RangeEnum and test it
                    // against VALID_RANGE.
                    if(propertyId != 0L){
                        //是属性
                        PropRangeEnum propRange = PropRangeEnum.getRangeByName(value);
                        rangeIsValid = kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils.VALID_PROP_RANGE.contains(propRange);
                    }else {
                        //是维度
                        RangeEnum range = RangeEnum.getRangeByName(value);
                        rangeIsValid = kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils.VALID_RANGE.contains(range);
                    }

                    if(!rangeIsValid){
                        errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager.loadResFormat("%1不是有效的成员范围",
                                "DimensionRelationUploadPlugin_22", "epm-eb-formplugin", value)));
                        break;
                    }

                }

                //校验启用期间
                if ("startperiod".equals(headField) && !StringUtils.isEmpty(value)) {
                    startMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, value);
                    if (startMember == null) {
                        errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager.loadResFormat("%1不是期间的成员", "DimensionRelationUploadPlugin_18", "epm-eb-formplugin", value)));
                        break;
                    }
                }
                if ("endperiod".equals(headField) && !StringUtils.isEmpty(value)) {
                    endMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, value);
                    if (endMember == null) {
                        errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager.loadResFormat("%1不是期间的成员", "DimensionRelationUploadPlugin_18", "epm-eb-formplugin", value)));
                        break;
                    }
                }

                // This test runs after every column, so it fires as soon as both periods of the
                // row are known, whichever column comes first. A start period later than the end
                // period is an error.
                if (startMember != null && endMember != null &&
                        BgPeriodHelper.comparePeriod(startMember.getNumber(), endMember.getNumber()) > 0) {

                    errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager.loadResFormat("禁用期间应大于或等于启用期间。", "DimensionRelationListPlugin_41", "epm-eb-formplugin")));
                    break;
                }
            }
        }

        // Any row error leads to an error workbook download and a false result.
        if (CollectionUtils.isNotEmpty(errorMarkList)) {
            exportExcel(dataList, errorMarkList);
        }

        /*
         * 数据校验 1、截取第一行 判断是否存在表头，存在，比较表头内容 2、校验维度导入数据的有效性
         */
        return !CollectionUtils.isNotEmpty(errorMarkList);
    }

    /**
     * 错误数据导出
     *
     * @param dataList
     * @param errorMarkList
     */
    private void exportExcel(List<String[]> dataList, List<ExcelImExportUtils.ErrorMark> errorMarkList) {
        // Rebuilds the header rows and dropdowns from the scheme, writes the rows with their error
        // marks into the template, and sends the file to the client for download.
        String filename = getFileName(ResManager.loadKDString("导入出错详情", "DimensionRelationUploadPlugin_7", "epm-eb-formplugin"));
        Pair<List<String[]>, List<CellDropdown>> headDataInfo = kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils.getHeadDataInfo(getSchemeId());
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 2, 0, 0, (short) 10);
        String url = ExcelImExportUtils.getInstance()
                .writeWithTemplateWithError(TEMPPATH, filename, headDataInfo.getLeft(),
                        dataList, sheet, errorMarkList, headDataInfo.getRight());
        ExcelImExportUtils.getInstance().download(this.getView(), url);
    }

    /**
     * 导入数据转成实体对象
     *
     * @param dataList 数据
     * @param headKey  表头
     * @return {@link List}<{@link DynamicObject}>
     */
    private List<DynamicObject> toObj(List<String[]> dataList, Map<Integer, String> headKey, DimRelation curRelation, Map<Long, DynamicObject> viewInfo) {
        // Builds one epm_dimmemberrelation object per row. The "property" custom parameter maps a
        // column key to a property id string; empty or "0" means the column is a plain dimension.
        List<DynamicObject> objList = new ArrayList<>(dataList.size());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Map<String, String> propertyMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("property");

        if(curRelation == null){
            return objList;
        }

        // Unlike validExcel, this map is read by field name: "dimension" plus index, such as
        // dimension1 or dimension2.
        Map<String, DimRelationEntry> relationDimMap = curRelation.getDimMap();

        StringBuilder select = new StringBuilder();
        for (String[] row : dataList) {
            DynamicObject dynamicObject = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType("epm_dimmemberrelation"));
            dynamicObject.set("relationid", getSchemeId());
            long startPeriod = 0L, endPeriod = 0L;
            String status;

            // Status and periods are read by position. When both period columns are mapped, the
            // last two cells are the start and end periods and the third from last is the status;
            // otherwise the last cell is the status. A period that is not found stays 0.
            if(headKey.containsValue("startperiod") && headKey.containsValue("endperiod")){
                //存在起始和终止期间
                Member startMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, row[row.length - 2]);
                if (startMember != null) {
                    startPeriod = startMember.getId();
                }
                Member endMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, row[row.length - 1]);
                if (endMember != null) {
                    endPeriod = endMember.getId();
                }
                status = row[row.length - 3];
            }else {
                status = row[row.length - 1];
            }
            dynamicObject.set("startperiod", startPeriod);
            dynamicObject.set("endperiod", endPeriod);
            // The status is false only when the cell equals the localized "禁用" text. Any other
            // text, including an empty cell, gives true.
            dynamicObject.set("status",
                    ResManager.loadKDString("禁用", "OffsetRuleListPlugin_8", "epm-eb-formplugin").equals(status) ? Boolean.FALSE : Boolean.TRUE);
            // index is the dimension slot number. It advances only after a Range column, so a
            // dimension's member column and its range column share one slot, and the member column
            // must come first. For example, with columns A, …, A range, B, the fields become
            // dimension1, dimension1range, and then dimension2 for B.
            int index = 1;
            for (int i = 0; i < row.length; i++) {
                String head = headKey.get(i);

                //维度和属性
                if ( null == head || "status".equals(head) ||
                        "startperiod".equals(head) || "endperiod".equals(head) ||
                        head.contains("Range") || head.contains("view")) {
                    //状态、期间、范围和视图列不作为维度处理
                } else {
                    String property = propertyMap.get(head);

                    //属性
                    if (!StringUtils.isEmpty(property) && !"0".equals(property)) {
                        dynamicObject.set("dimension" + index, getProperty(property, row[i]).get("id"));
                    }
                    //维度
                    else {

                        // An unknown dimension or a missing member skips the column with continue.
                        // That also means its "dimensionN," is not added to select.
                        Dimension dimension = modelCache.getDimension(head);
                        if (dimension == null) {
                            continue;
                        }

                        //需要视图的维度才传维度视图
                        Long viewId = 0L;
                        if(!View.NoViewDimNums.contains(dimension.getNumber())){
                            //检查视图
                            String viewNumber = row[i + 3];

                            //当前维度是第几个维度
                            DimRelationEntry relationEntry = relationDimMap.get("dimension" + index);

                            Optional<DynamicObject> optional = viewInfo.values().stream().
                                    filter(e->e.getLong("dimension") == relationEntry.getDimensionId().longValue() && viewNumber.equals(e.getString("number"))).findFirst();

                            DynamicObject viewObj = optional.orElse(null);
                            viewId = viewObj == null ? 0L : viewObj.getLong("id");
                            dynamicObject.set("dimension" + index + "view",viewId);
                        }

                        // The member is looked up in the resolved view, or in view 0 when the view
                        // number is not found or the dimension has no views.
                        Member member = dimension.getMember(viewId, row[i]);
                        if (member == null) {
                            continue;
                        }
                        dynamicObject.set("dimension" + index, member.getId());
                    }

                    // select is created once, outside the row loop, so it grows with every row.
                    // Only the text present after the first row, for example
                    // "dimension1,dimension2,", is cached below.
                    select.append("dimension").append(index).append(",");
                }

                if(null != head && head.contains("Range")){
                    //范围值设置
                    int rangeIndex;
                    DimRelationEntry relationEntry = relationDimMap.get("dimension" + index);
                    if(relationEntry.getPropertyId() != 0L){
                        PropRangeEnum range = PropRangeEnum.getRangeByName(row[i]);
                        if (range != null) {
                            rangeIndex = range.getIndex();
                        }else {
                            rangeIndex = PropRangeEnum.PROP_DETAIL.getIndex();
                        }
                    }else {
                        RangeEnum range = RangeEnum.getRangeByName(row[i]);
                        if (range != null) {
                            rangeIndex = range.getIndex();
                        }else {
                            rangeIndex = RangeEnum.ONLY.getIndex();
                        }
                    }
                    // An unrecognised range name falls back to PROP_DETAIL for property columns
                    // and to ONLY for dimension columns.
                    dynamicObject.set("dimension" + index + "range", rangeIndex);
                    index++;
                }


            }
            objList.add(dynamicObject);
            // 避免缓存重复添加
            if (null == this.getPageCache().get("select")) {
                this.getPageCache().put("select", select.toString());
            }
        }
        return objList;
    }

    /**
     * Returns how many records were updated or inserted. An empty list returns 0 without touching
     * the database or the scheme version.
     */
    private int saveImportData(List<DynamicObject> mapObjList) {
        int count = 0;
        if (mapObjList == null || mapObjList.size() == 0) {
            return count;
        }
        // This must run after toObj, because the query fields and the record keys both come from
        // the cached "select" list.
        Map<String, DynamicObject> existsDyMap = getExitsMemRelationDyMap();
        Long relationId = IDUtils.toLong(getSchemeId());
        // New records get consecutive dseq values after the scheme's current maximum. For example,
        // with a maximum of 7, three new rows get 8, 9 and 10.
        int maxSeq = kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils.getMaxSeq(relationId);
        // The trailing comma leaves no empty element, because String.split drops trailing empty
        // strings.
        String[] dims = this.getPageCache().get("select").split(",");
        List<String> dimRangeFields = Arrays.stream(dims).map(dim -> dim+"range").collect(Collectors.toList());
        List<DynamicObject> saveExistsDys = new ArrayList<>(16);
        List<DynamicObject> saveNewDys = new ArrayList<>(16);
        Long userId = UserUtils.getUserId();
        Date time = TimeServiceHelper.now();
        Set<String> repeat = new HashSet<>(10);
        /**
         * 更新和插入
         */
        for (DynamicObject relationObj : mapObjList) {
            String curKey = getMemRelationDyKey(relationObj);

            //过滤这次Excel中重复的数据
            if (repeat.add(curKey)) {
                // A row whose dimension members and periods match an existing record updates only
                // its status, modifier, time, periods and range fields; the record keeps its id
                // and dseq.
                if (existsDyMap.containsKey(curKey)) {

                    // 可直接更新字段
                    DynamicObject existsDy = existsDyMap.get(curKey);
                    existsDy.set("status", relationObj.get("status"));
                    existsDy.set("modifier", userId);
                    existsDy.set("modifytime", time);
                    existsDy.set("startperiod", relationObj.get("startperiod"));
                    existsDy.set("endperiod", relationObj.get("endperiod"));

                    dimRangeFields.forEach(field-> existsDy.set(field, relationObj.get(field)));

                    saveExistsDys.add(existsDy);
                } else {
                    // 其他字段
                    relationObj.set("model", getModelId());
                    relationObj.set("creator", userId);
                    relationObj.set("createtime", time);
                    relationObj.set("dseq", ++maxSeq);

                    relationObj.set("modifier", userId);
                    relationObj.set("modifytime", time);
                    saveNewDys.add(relationObj);
                }
            }
        }

        // Updates and inserts are issued as two batches, and the count is the sum of both.
        if (saveExistsDys.size() > 0) {
            SaveServiceHelper.update(saveExistsDys.toArray(new DynamicObject[0]));
            count += saveExistsDys.size();
        }
        if (saveNewDys.size() > 0) {
            SaveServiceHelper.save(saveNewDys.toArray(new DynamicObject[0]));
            count += saveNewDys.size();
        }

        //更新方案版本
        DimRelDao.getInstance().updateVersion(getModelId(), relationId);
        return count;

    }

    /**
     * 获取已存在的成员关系，按关系键索引
     *
     * @return 关系键到成员关系的映射
     */
    private Map<String, DynamicObject> getExitsMemRelationDyMap() {
        // Loads all records of this model and scheme, keyed the same way as imported rows so they
        // can be matched.
        Map<String, DynamicObject> result = new HashMap<>(16);

        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and(new QFilter("relationid", "=", Long.parseLong(getSchemeId())));

        // The cached select text ends with a comma, so it joins directly onto the fixed list of
        // range and audit fields.
        String fields = "id," + this.getPageCache().get("select") +
                "dimension1range,dimension2range,dimension3range,dimension4range,dimension5range,dimension6range,"+
                "status,dseq,modifier,modifytime,startperiod,endperiod";

        DynamicObject[] dys = BusinessDataServiceHelper.load("epm_dimmemberrelation",
                fields, new QFilter[]{qFilter});
        for (DynamicObject dy : dys) {
            String key = getMemRelationDyKey(dy);
            result.put(key, dy);
        }
        return result;
    }

    /**
     * Joins each cached dimension field's value followed by the separator, then the start and end
     * period ids. For example, dimension ids 11 and 22 with no periods give "11$_$22$_$0$_$0".
     */
    private String getMemRelationDyKey(DynamicObject dy) {
        StringBuilder key = new StringBuilder();
        String select = this.getPageCache().get("select");
        for (String dim : select.split(",")) {
            key.append(dy.getString(dim)).append(SPILTSTR);
        }
        Long startPeriod, endPeriod;
        // Objects built by toObj hold a raw Long in startperiod and endperiod. Loaded records do
        // not, so their ids are read from the _id fields.
        if(dy.get("startperiod") instanceof Long){
            startPeriod = (Long) dy.get("startperiod");
        }else {
            startPeriod = dy.getLong("startperiod_id");
        }
        if(dy.get("endperiod") instanceof Long){
            endPeriod = (Long) dy.get("endperiod");
        }else {
            endPeriod = dy.getLong("endperiod_id");
        }
        key.append(startPeriod).append(SPILTSTR).append(endPeriod);
        return key.toString();
    }

    /**
     * 下载模板
     */
    private void downloadTemplate() {

        // Writes the scheme's header rows and dropdowns with no data rows. The title goes at row 0
        // and the required-field tip at row 1. The download action is sent only when a URL comes
        // back.
        Pair<List<String[]>, List<CellDropdown>> headDataInfo = kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils.getHeadDataInfo(getSchemeId());

        String filename = getFileName("");
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 2, 0, 0, (short) 10);
        sheet.setTitle(ResManager.loadKDString("维度关系记录", "DimensionRelationUploadPlugin_19", "epm-eb-formplugin"));
        sheet.setTip(ResManager.loadKDString("红色*必填", "DimensionRelationUploadPlugin_20", "epm-eb-formplugin"));
        sheet.setTitlePosition(0, 0);
        sheet.setTipPosition(1, 0);
        String url = ExcelImExportUtils.getInstance()
                .writeWithTemplate(TEMPPATH, filename, headDataInfo.getLeft(),
                        new ArrayList<>(1), sheet, null, headDataInfo.getRight());

        if (StringUtils.isNotEmpty(url)) {
            IClientViewProxy c = getView().getService(IClientViewProxy.class);
            c.addAction("download", url);
        }
    }

    /**
     * Fills the localized name pattern with extName and today's date in yyyyMMdd form; the
     * template download passes an empty extName.
     */
    private String getFileName(String extName) {
        return ResManager.loadResFormat("维度成员关系%1_%2", "DimensionRelationUploadPlugin_21", "epm-eb-formplugin", extName, DateFormatUtils.format(new Date(), "yyyyMMdd"));
    }

    @Override
    public void upload(UploadEvent t) {
        UploadListener.super.upload(t);
        String fileUrl = this.getPageCache().get("file_url");
        List<String> urls = null;
        if (fileUrl == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(fileUrl, List.class);
        }
        for (Object url : t.getUrls()) {
            urls.add((String) ((Map<String, Object>) url).get("url"));
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = this.getPageCache().get("file_url");
        if (file_url == null) {
            return;
        }

        List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);

        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map<String, Object>) object).get("url");
            urls.remove(url);
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public Long getModelId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("model");
    }

    private String getSchemeId() {
        return (String) this.getView().getFormShowParameter().getCustomParam(CURRENT_SCHEME_ID);
    }
}
