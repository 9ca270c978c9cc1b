/*
 * Static helpers for importing and exporting budget adjustment bills through Excel. They supply
 * the required and hidden column keys for two template variants and map each non-preset dimension
 * to a "customdimN" column key. They also add QFilter conditions for base-data lookups, group
 * detail rows by their dimension values to assign "ordersign" values, and write per-row error
 * messages into a returned workbook before offering it for download. Adjust-rule helpers turn rule
 * strings of ";"-separated "number!!scope" tokens into member numbers through the model caches
 * from ModelCacheContext and MemberPropCacheService. The class holds no state of its own; callers
 * should build the custom dimension map with getCustomDimMap before passing it to the grouping and
 * key methods.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.DecimalCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Utility holder: every member is static, so no instance is ever needed.
 */
public class AdjustImpExpUtil {

	public static final String BILL_TYPE_ADJUST = "1";
	public static final String BILL_TYPE_ADJPST = "2";

	/**
	 * Cap, in characters, on the error text written into one cell by writeLog2Sheet; longer text
	 * is cut at this length.
	 */
	private static final int maxInfoSize = 1000;

	/**
	 * Required columns for the variant keyed by period: entity, account, period and adjustdata
	 * plus six custom dimension columns whose prefixes match the "customdimN" keys built by
	 * getCustomDimsByModel.
	 */
	public static List<String> getMustInputColumns() {
		List<String> mustInputColumns = new ArrayList<>(4);
		mustInputColumns.add("entity.number");
        mustInputColumns.add("account.number");
        mustInputColumns.add("period.number");
        mustInputColumns.add("adjustdata");
        mustInputColumns.add("customdim1.number");
        mustInputColumns.add("customdim2.number");
        mustInputColumns.add("customdim3.number");
        mustInputColumns.add("customdim4.number");
        mustInputColumns.add("customdim5.number");
        mustInputColumns.add("customdim6.number");
		return mustInputColumns;
	}

	/**
	 * Required columns for the variant that uses metric and budgetperiod instead of period; no
	 * custom dimension columns are mandatory here.
	 */
	public static List<String> getBgmMustInputColumns() {
		List<String> mustInputColumns = new ArrayList<>(5);
		mustInputColumns.add("entity.number");
		mustInputColumns.add("account.number");
		mustInputColumns.add("metric.number");
		mustInputColumns.add("budgetperiod.number");
		mustInputColumns.add("adjustdata");
		return mustInputColumns;
	}

    /**
     * Head fields left out of the template for the period-keyed variant; unlike the Bgm list it
     * also hides bizmodel, datatype, changetype and the balance fields.
     */
    public static List<String> getHeadHiddenColumns() {
        List<String> headHiddenColumns = new ArrayList<>(16);
        headHiddenColumns.add("applier");
        headHiddenColumns.add("company");
        headHiddenColumns.add("department");
        headHiddenColumns.add("position");
        headHiddenColumns.add("billno");
        headHiddenColumns.add("billstatus");
        headHiddenColumns.add("billtype");
        headHiddenColumns.add("applydate");
        headHiddenColumns.add("model");
        headHiddenColumns.add("bizmodel");
        headHiddenColumns.add("budgetperiods");
        headHiddenColumns.add("multperiod");
        headHiddenColumns.add("handler");
        headHiddenColumns.add("dealdate");
        headHiddenColumns.add("bgmcontroldim");
        headHiddenColumns.add("adjustrule");
        headHiddenColumns.add("dataset");
        headHiddenColumns.add("datatype");
        headHiddenColumns.add("changetype");
        headHiddenColumns.add("budgetbalance");
        headHiddenColumns.add("limitbalance");
        headHiddenColumns.add("limitbalanceshow");
        headHiddenColumns.add("beyond");
        return headHiddenColumns;
    }

	/**
	 * Detail fields hidden for the period-keyed variant, which hides metric, budgetperiod and
	 * finaldata because that variant has no metric column.
	 */
	public static List<String> getDetailHiddenColumns() {
		List<String> detailHiddenColumns = new ArrayList<>(16);
		detailHiddenColumns.add("metric");
		detailHiddenColumns.add("ordersign");
		detailHiddenColumns.add("adjexplain");
		detailHiddenColumns.add("budgetdata");
		detailHiddenColumns.add("finaldata");
		detailHiddenColumns.add("submitvalue");
		detailHiddenColumns.add("budgetperiod");
        detailHiddenColumns.add("budgetbalance");
        detailHiddenColumns.add("limitbalance");
        detailHiddenColumns.add("limitbalanceshow");
        detailHiddenColumns.add("beyond");
        detailHiddenColumns.add("defaultbailorg");
		return detailHiddenColumns;
	}

    /**
     * Head fields hidden for the Bgm variant; it additionally hides year but keeps bizmodel,
     * datatype and changetype visible.
     */
    public static List<String> getBgmHeadHiddenColumns() {
        List<String> headHiddenColumns = new ArrayList<>(16);
        headHiddenColumns.add("applier");
        headHiddenColumns.add("company");
        headHiddenColumns.add("department");
        headHiddenColumns.add("position");
        headHiddenColumns.add("billno");
        headHiddenColumns.add("billstatus");
        headHiddenColumns.add("billtype");
        headHiddenColumns.add("applydate");
        headHiddenColumns.add("model");
        headHiddenColumns.add("budgetperiods");
        headHiddenColumns.add("year");
        headHiddenColumns.add("multperiod");
        headHiddenColumns.add("handler");
        headHiddenColumns.add("dealdate");
        headHiddenColumns.add("bgmcontroldim");
        headHiddenColumns.add("adjustrule");
        headHiddenColumns.add("dataset");
        return headHiddenColumns;
    }

    /**
     * Detail fields hidden for the Bgm variant, which hides period instead of metric and
     * budgetperiod, since budgetperiod is its required period column.
     */
    public static List<String> getBgmDetailHiddenColumns() {
        List<String> detailHiddenColumns = new ArrayList<>(16);
        detailHiddenColumns.add("ordersign");
        detailHiddenColumns.add("adjexplain");
        detailHiddenColumns.add("budgetdata");
        detailHiddenColumns.add("submitvalue");
        detailHiddenColumns.add("period");
        detailHiddenColumns.add("budgetbalance");
        detailHiddenColumns.add("limitbalance");
        detailHiddenColumns.add("limitbalanceshow");
        detailHiddenColumns.add("beyond");
        detailHiddenColumns.add("defaultbailorg");
        return detailHiddenColumns;
    }


    /**
     * Numbers the non-preset dimensions in the cache's list order starting at 1, e.g. a list
     * [Entity(preset), X, Account(preset), Y] yields customdim1→X and customdim2→Y. The result is
     * a HashMap, so its iteration order need not follow these numbers.
     */
    public static Map<String, Dimension> getCustomDimsByModel(Long modelId) {
        // 自定义维度map key：控制维度，value 维度
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
        Map<String, Dimension> customDimMap = new HashMap<>(dimensionList.size());
        int seq = 1;
        for (Dimension dimension : dimensionList) {
            // 自定义维度控制维度
            if (!dimension.isPreset()) {
                // Post-increment: the first custom dimension gets "customdim1", and preset
                // dimensions do not consume a number.
                customDimMap.put("customdim" + (seq++), dimension);
            }
        }
        return customDimMap;
    }

    /**
     * Reads only the first row of the user's position/department entry; each of position,
     * department and company stays "0" when the user has no such rows or a value cannot be found.
     */
    public static Map<String, String> getUserInfo(Long userid) {
        // 获取当前用户的岗位、部门、公司、信息
        String positionId = "0";
        String departmentId = "0";
        String companyId = "0";

        DynamicObject user = BusinessDataServiceHelper.loadSingle(
                userid,
                "bos_user"
        );
        // 部门岗位分录实体
        DynamicObjectCollection userEntity = user.getDynamicObjectCollection("entryentity");
        if (userEntity != null && userEntity.size() > 0) {
            DynamicObject userObj = userEntity.get(0);
            positionId = userObj.getString("position");
            DynamicObject dptObj = userObj.getDynamicObject("dpt");
            if (dptObj != null) {
                departmentId = dptObj.getString("id");
            }
            // 根据部门id获取公司id
            if(StringUtils.isNotEmpty(departmentId)){
                Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyfromOrg(Long.valueOf(departmentId));
                if(companyMap!=null){
                    Object id = companyMap.get("id");
                    if(id!=null){
                        companyId = String.valueOf(id);
                    }
                }
            }
        }
        Map<String, String> userMap = new HashMap<>(3);
        userMap.put("position", positionId);
        userMap.put("department", departmentId);
        userMap.put("company", companyId);
        return userMap;
    }

    /**
     * Appends a separator and a localized "generated bill numbers" sentence to the log: one bill
     * gives its own number, several give a "first to last" range taken from the collection's
     * iteration order. An empty collection appends nothing, not even the separator.
     */
    public static void saveOperateLog(Collection<DynamicObject> savedBillobjs, StringBuilder logInfo) {
        if (savedBillobjs.size() == 0) {
            return;
        }
        logInfo.append(';');
        List<DynamicObject> billList = Lists.newArrayList(savedBillobjs);
        String billNumbers;
        if (billList.size() == 1) {
            billNumbers = billList.get(0).getString("billno");
        } else {
            String firstBillNo = billList.get(0).getString("billno");
            String lastBillNo = billList.get(billList.size() - 1).getString("billno");
            billNumbers = ResManager.loadResFormat(
                    "%1到%2", "OverallBudgetAdjustImportPlugin_14", "epm-eb-formplugin",
                    firstBillNo, lastBillNo
            );
        }
        String desc = ResManager.loadResFormat(
                "生成单据编号%1。", "OverallBudgetAdjustImportPlugin_15", "epm-eb-formplugin",
                billNumbers
        );
        logInfo.append(desc);
    }

    /**
     * Appends conditions to the caller's filter list: system dimension member trees are limited to
     * the model and to levels above 1 so root nodes are excluded, business models and datasets are
     * limited to the model, and any other key is left unfiltered.
     */
    public static void setBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, Long modelId) {
        // 系统维度成员树
        SysDimensionEnum enumByMemberTreemodel = SysDimensionEnum.getEnumByMemberTreemodel(baseDataKey);
        if (enumByMemberTreemodel != null) {
            // 过滤根节点，一级根节点
            qFilterList.add(new QFilter("model", "=", modelId));
            qFilterList.add(new QFilter("level", ">", 1));
            // 业务模型、数据集合
        } else if ("eb_businessmodel".equals(baseDataKey) || "eb_dataset".equals(baseDataKey)) {
            qFilterList.add(new QFilter("model", "=", modelId));
        }
    }

    /**
     * Models recognised by AdjustUtil as BG or BGM take their custom dimensions from the business
     * model; all other models use the whole-model map from getCustomDimsByModel.
     */
    public static Map<String, Dimension> getCustomDimMap(Long modelId, Long bizModelId) {
        // 自定义维度
        if (AdjustUtil.isBGModel(modelId) || AdjustUtil.isBGMModel(modelId)) {
            return AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
        } else {
            return AdjustImpExpUtil.getCustomDimsByModel(modelId);
        }
    }

    /**
     * Groups detail rows by a key made of entity, account, optional metric and custom dimension
     * numbers, then stamps each row's "ordersign" as "rowNumber:periodPosition". Example with
     * periods [P1,P2] and one group holding P1,P2,P1,P2: the rows get "0:1", "0:2", "1:1", "1:2",
     * and the next group starts at 2. Each row's finaldata is also reset to its adjustdata.
     */
    public static void setHiddenEntryData(DynamicObjectCollection adjdetailentity,
                                     Long modelId,
                                     Map<String, Dimension> customDimMap,
                                     String periodKey,
                                     List<String> numberList) {

        // 相同的维度key，会存在多个期间，当具有相同维度的调整明细，才设置排序号，并且按照排序号排序，决定导出模板期间的顺序
        List<String> periodNums = new ArrayList<>(adjdetailentity.size());
        // 所有分录，按照维度分组
        Map<String, List<DynamicObject>> billDetailMap = new LinkedHashMap<>(adjdetailentity.size());
        // Starts as the full custom dimension map; for BG/BGM models it is replaced per row by the
        // dimensions shared with the account's dataset, so different accounts can contribute
        // different custom dimensions to the key.
        Map<String, Dimension> rowCustomDimMap = customDimMap;
        for (DynamicObject billDetail : adjdetailentity) {
            StringBuilder rowCustomDims = new StringBuilder();
            // 组织、科目固定维度
            String entityNumber = billDetail.getString("entity.number");
            String accountNumber = billDetail.getString("account.number");
            // "!!" separates the parts of the grouping key, e.g. "E01!!A100!!M1!!C1".
            rowCustomDims.append(entityNumber).append("!!").append(accountNumber).append("!!");
            // 追加指标
            if (AdjustUtil.isBGModel(modelId) || AdjustUtil.isBGMModel(modelId)) {
                String metricNumber = billDetail.getString("metric.number");
                rowCustomDims.append(metricNumber);
                // 数据集自定义维度取交集
                Long accountId = billDetail.getLong("account.id");
                Long datasetId = AdjustHelper.getDatasetId(accountId);
                rowCustomDimMap =
                        AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
            }

            // 追加自定维度
            for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
                String customDimKey = customDimEntry.getKey();
                DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
                // A custom dimension left empty on the row adds nothing, so rows differing only in
                // which dimensions are filled get different keys.
                if (customDimObj != null) {
                    rowCustomDims.append("!!").append(customDimObj.getString("number"));
                }
            }

            // The LinkedHashMap keeps groups in first-seen order, which fixes the row numbers
            // assigned below.
            if (billDetailMap.containsKey(rowCustomDims.toString())) {
                List<DynamicObject> detailBillList = billDetailMap.get(rowCustomDims.toString());
                detailBillList.add(billDetail);
            } else {
                List<DynamicObject> detailBillList = new ArrayList<>(adjdetailentity.size());
                detailBillList.add(billDetail);
                billDetailMap.put(rowCustomDims.toString(), detailBillList);
            }

            // Distinct period numbers are kept in first-seen order; their positions become the
            // second half of "ordersign".
            String periodNum = billDetail.getString(periodKey + ".number");
            if (!periodNums.contains(periodNum)) {
                periodNums.add(periodNum);
            }
        }

        // A non-empty numberList replaces the collected period order; a row whose period is not in
        // it gets indexOf -1, giving a position of 0.
        if(CollectionUtils.isNotEmpty(numberList)){
            periodNums = numberList;
        }

        int i = 0;
        for (Map.Entry<String, List<DynamicObject>> billEntry : billDetailMap.entrySet()) {
            List<DynamicObject> billDetailList = billEntry.getValue();
            for (int j = 0; j < billDetailList.size(); j++) {
                // 每满一轮期间，行序号加1
                if (j != 0 && j % periodNums.size() == 0) {
                    i++;
                }
                DynamicObject billDetail = billDetailList.get(j);
                String periodNumber = billDetail.getString(periodKey + ".number");
                int index = periodNums.indexOf(periodNumber);
                billDetail.set("ordersign", i + ":" + (index + 1));

                // 最终值默认为调整值
                billDetail.set("finaldata", billDetail.getString("adjustdata"));
            }
            // Advances past the group's last row so no two groups share a row number.
            i++;
        }
    }

    /**
     * Builds a duplicate-detection key that starts with the period number, followed by entity,
     * account, metric and the custom dimensions shared with the account's dataset, e.g.
     * "P1!!E01!!A100!!M1!!C1". Unlike the key in setHiddenEntryData, it always includes metric and
     * the dataset intersection, whatever the model type.
     */
    public static String getRowCustomDim(DynamicObject billDetail, Long modelId, Map<String, Dimension> customDimMap) {
        // 相同的维度key，会存在多个期间，当具有相同维度的调整明细，才设置排序号，并且按照排序号排序，决定导出模板期间的顺序
        StringBuilder rowCustomDims = new StringBuilder();
        // BG and BGM models store the period in "budgetperiod"; other models use "period".
        String periodKey = "period";
        if (AdjustUtil.isBGModel(modelId) || AdjustUtil.isBGMModel(modelId)) {
            periodKey = "budgetperiod";
        }
        // 包含期间
        String periodNumber = billDetail.getString(periodKey + ".number");
        // 组织、科目四个固定维度
        String entityNumber = billDetail.getString("entity.number");
        String accountNumber = billDetail.getString("account.number");
        String metricNumber = billDetail.getString("metric.number");
        rowCustomDims.append(periodNumber).append("!!").append(entityNumber).append("!!").append(accountNumber).append("!!").append(metricNumber);
        // 数据集自定义维度取交集
        Long accountId = billDetail.getLong("account.id");
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        Map<String, Dimension> rowCustomDimMap =
                AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
        // 追加自定维度
        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            if (customDimObj != null) {
                rowCustomDims.append("!!").append(customDimObj.getString("number"));
            }
        }
        return rowCustomDims.toString();
    }

    /**
     * Indexes the given detail rows by the listed entry keys; the work is done in AdjustHelper.
     */
    public static Map<Object, DynamicObject> getCacheDynamicObject(DynamicObjectCollection adjdetail,  List<String> entryEntityKeys) {
        return AdjustHelper.getCacheDynamicObject(adjdetail, entryEntityKeys);
    }


    /**
     * Writes error messages into column 0 of the sheet, adding a header cell; nothing happens when
     * errorRow is empty. Each row index from 0 to the last row gets its messages joined with
     * newlines, in red. Indexes out of that range and rows that do not exist are skipped.
     */
    public static void writeLog2Sheet(Sheet sheet, Map<Integer, Set<String>> errorRow, boolean hasError) {
        if (!errorRow.isEmpty()) {
            int lastRowNum = sheet.getLastRowNum();
            // An empty sheet or one without a first row gets row 0 created, so the header cell can
            // be written.
            if (lastRowNum < 0 || sheet.getRow(0) == null) {
                sheet.createRow(0);
            }
            CellStyle redStyle = POIUtils.getErrorStyle(sheet.getWorkbook());
            redStyle.setWrapText(false);
            if (!hasError) {
                // 尚无错误信息列时，整体右移一列留出错误信息列
                WriteExcelUtil.moveColumns(sheet, 0, 1);
            }
            // POI measures column width in 1/256ths of a character, so 8000 is roughly 31
            // characters.
            sheet.setColumnWidth(0, 8000);
            Cell firstCell;
            // With hasError the sheet already has an error column, so its header cell is reused;
            // otherwise a new cell is created in the freed column.
            if (hasError) {
                firstCell = sheet.getRow(0).getCell(0);
            } else {
                firstCell = sheet.getRow(0).createCell(0);
            }
            firstCell.setCellValue(ResManager.loadKDString("错误信息", "ImportLogger_1", "epm-eb-business"));
            // Read after row 0 may have been created, so the bound covers the header row too.
            int endRowIndex = sheet.getLastRowNum();
            StringBuilder sb = new StringBuilder();
            errorRow.forEach((rowIndex, infos) -> {
                if (rowIndex >= 0 && rowIndex <= endRowIndex) {
                    infos.forEach(infoStr -> sb.append(infoStr).append('\n'));
                    String errorInfo;
                    // The joined text includes a trailing newline after each message, e.g. 1,200
                    // characters of messages are cut to the first 1,000.
                    if (sb.length() > maxInfoSize) {
                        errorInfo = sb.substring(0, maxInfoSize);
                    } else {
                        errorInfo = sb.toString();
                    }
                    Row row =  sheet.getRow(rowIndex);
                    if (row != null) {
                        Cell cell = row.createCell(0);
                        if (cell != null) {
                            cell.setCellStyle(redStyle);
                            cell.setCellValue(errorInfo);
                        }
                    }
                    // The builder is shared across rows and must be cleared, or one row's messages
                    // would carry into the next.
                    sb.setLength(0);
                }
            });
        }
    }

    /**
     * Finds the custom dimension whose key plus "." starts the column key, e.g.
     * "customdim2.number" gives the number of the customdim2 dimension; including the dot keeps
     * "customdim1." from matching "customdim10.". Returns an empty string when no key matches.
     */
    public static String getCustomDimNumber(String colKey, Map<String, Dimension> customDimMap) {
        // 获取当前col对应的自定义维度number
        String customDimNumber = "";
        for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey() + ".";
            Dimension customDim = customDimEntry.getValue();
            if (colKey.startsWith(customDimKey)) {
                customDimNumber = customDim.getNumber();
                break;
            }
        }
        return customDimNumber;
    }

    /**
     * Appends base-data filters for BG/BGM models by member tree key: budget data types only,
     * non-actual versions, change types other than occupation, execution and actual changes,
     * entities other than the rate preset, custom members of the column's dimension, and metrics
     * of currency, non-monetary or rate type. Any other key adds nothing.
     */
    public static void setBGMAndBGQueryFilter(List<QFilter> qFilterList, String baseDataKey, String colKey, Long modelId, Long bizModelId) {
        // 数据类型 只取预算类数据类型
        if ("epm_datatypemembertree".equals(baseDataKey)) {
            // Member long numbers under DataType!Budget, which keeps only budget-type data type
            // members.
            qFilterList.add(new QFilter("longnumber", "like", "DataType!Budget%"));
            // 版本 控制实际版本不允许选择
        } else if ("epm_versionmembertree".equals(baseDataKey)) {
            qFilterList.add(new QFilter("isactual", "!=", "1"));
            // 变动类型 去除占用、执行、实际调整
        } else if ("epm_changetypemembertree".equals(baseDataKey)) {
            Set<String> noIn = new HashSet<>();
            noIn.add("Occupation");
            noIn.add("Execute");
            noIn.add("ActualChanges");

            // For BGMD models the leaf members under ActualChanges, looked up in the change type
            // view of the business model, are also excluded; other models exclude only the three
            // fixed numbers.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Map<String, Long> viewIds = modelCacheHelper.getViewsByBusModel(bizModelId);
            Member actualChangesMember = modelCacheHelper.getMember(SysDimensionEnum.ChangeType.getNumber(), viewIds.get(SysDimensionEnum.ChangeType.getNumber()), "ActualChanges");
            if (ModelServiceHelper.isBGMDModel(modelId) && actualChangesMember != null) {
                List<String> actualChangesLeafMemNumbers = actualChangesMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toList());
                noIn.addAll(actualChangesLeafMemNumbers);
            }
            qFilterList.add(new QFilter("number", "not in", noIn));
            // 实体 排除利率预设成员
        } else if ("epm_entitymembertree".equals(baseDataKey)) {
            qFilterList.add(new QFilter("number", "!=", "RatePreset"));
            // 自定义维度 根据当前自定义维度列取对应的维度
        } else if ("epm_userdefinedmembertree".equals(baseDataKey)) {
            // Uses getCustomDimMap so that BG/BGM models resolve the column to a dimension of the
            // business model rather than the whole model.
            Map<String,Dimension> customDimMap = AdjustImpExpUtil.getCustomDimMap(modelId, bizModelId);
            // 自定义维度
            qFilterList.add(new QFilter("dimension.number", "=", AdjustImpExpUtil.getCustomDimNumber(colKey, customDimMap)));
            // 度量 只取货币、非货币、比率类型
        } else if ("epm_metricmembertree".equals(baseDataKey)) {
            Set<String> metricMemNums = new HashSet<>(3);
            // The filter compares the metric's datatype with these three enum index values.
            metricMemNums.add(MetricDataTypeEnum.CURRENCY.getIndex());
            metricMemNums.add(MetricDataTypeEnum.NONMONETARY.getIndex());
            metricMemNums.add(MetricDataTypeEnum.RATE.getIndex());
            qFilterList.add(new QFilter("datatype", "in", metricMemNums));

        }
    }

    /**
     * Thin wrapper that looks a member up by id in the given dimension and view.
     */
    public static Member getMember(String dimensionNumber, Long viewId, Long memberId, IModelCacheHelper modelCacheHelper) {
        return modelCacheHelper.getMember(dimensionNumber, viewId,  memberId);
    }

    /**
     * Filter variant for other models: only version, entity and custom dimension filters apply,
     * and the custom dimension comes from the whole-model map.
     */
    public static void setEBQueryFilter(List<QFilter> qFilterList, String baseDataKey, String colKey, Long modelId) {
        // 版本 控制实际版本不允许选择
        if ("epm_versionmembertree".equals(baseDataKey)) {
            qFilterList.add(new QFilter("isactual", "!=", "1"));
            // 实体 排除利率预设成员
        } else if ("epm_entitymembertree".equals(baseDataKey)) {
            qFilterList.add(new QFilter("number", "!=", "RatePreset"));
            // 自定义维度 根据当前自定义维度列取对应的维度
        } else if ("epm_userdefinedmembertree".equals(baseDataKey)) {
            // 自定义维度
            qFilterList.add(new QFilter("dimension.number", "=", AdjustImpExpUtil.getCustomDimNumber(colKey, AdjustImpExpUtil.getCustomDimsByModel(modelId))));
        }
    }

    /**
     * Rewrites every decimal column of the exported row as text rounded half-up to two places,
     * e.g. "12.345" becomes "12.35" and "3" becomes "3.00". The column's value must be a numeric
     * String; a null or other type throws before any cell is written. Non-decimal columns are left
     * as they are.
     */
    public static void scaleBigDecimal(BillColGroup entryGroup, DynamicObject entryRow, Row row) {
        // 保留两位小数
        for (ExcelCol col : entryGroup.getBaseCols().values()) {
            Object val = col.getVal(entryRow);
            if (col instanceof DecimalCol) {
                BigDecimal data = new BigDecimal((String) val);
                // Creates the cell if the row has none at this index, so the write never hits a
                // null cell.
                Cell cell = row.getCell(col.getColIndex(), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                cell.setCellValue(data.setScale(2, RoundingMode.HALF_UP).toString());
            }
        }
    }

    /**
     * Groups imported row indexes by the getRowCustomDim key, so rows sharing period and all
     * dimension values end up in one list, e.g. rows 3 and 7 with equal keys give {key: [3, 7]}.
     * Each list keeps the iteration order of detailObjMap.
     */
    public static Map<String, List<Integer>> getRowCustomDimMap(Map<Integer, DynamicObject> detailObjMap, Long modelId, Map<String, Dimension> customDimMap) {
        // 相同的维度key，会存在多个期间，
        // 当具有相同维度的调整明细，才设置排序号，并且按照排序号排序，决定导出模板期间的顺序
        // 所有分录，按照维度分组
        Map<String, List<Integer>> fileCustomDimMap = new HashMap<>(detailObjMap.size());
        for (Map.Entry<Integer, DynamicObject> entry : detailObjMap.entrySet()) {
            Integer key = entry.getKey();
            DynamicObject value = entry.getValue();
            String rowCustomDim = AdjustImpExpUtil.getRowCustomDim(value, modelId, customDimMap);
            List<Integer> integers = fileCustomDimMap.get(rowCustomDim);
            if (integers == null) {
                integers = new ArrayList<>(10);
            }
            integers.add(key);
            fileCustomDimMap.put(rowCustomDim, integers);
        }
        return fileCustomDimMap;
    }

    /**
     * Expects "sheets" in returnData to hold a Workbook; it writes the errors into that workbook's
     * first sheet and then offers it for download under a localized file name. Without a "sheets"
     * entry nothing is written or downloaded.
     */
    public static void downErrorFile(IFormView view, Map<String, Object> returnData, Map<Integer, Set<String>> errorRow, boolean hasError) {
        // 导出错误文件
        Object sheets = returnData.get("sheets");
        if (sheets != null) {
            Sheet sheet = ((Workbook)sheets).getSheetAt(0);
            AdjustImpExpUtil.writeLog2Sheet(sheet, errorRow, hasError);
            WriteExcelUtil.downFile(view, (Workbook) sheets, ResManager.loadKDString("调整明细分录导入错误信息.xlsx"
                    , "BaseEbAdjustBillEditPlugin_38", "epm-eb-formplugin"));
        }
    }

    /**
     * Collects the account numbers that the adjust rules allow for the given entity. A null rule
     * collection, or any applicable rule with neither accounts nor a dataset, makes the method
     * return null; otherwise a set is returned, possibly empty.
     */
    public static Set<String> getAllAccountNumber(String entityNumber, DynamicObjectCollection adjustRuleInfo, Long modelId, Long bizModelId) {
        //根据调整规则取可调科目
        if(adjustRuleInfo==null){
            return null;
        }
        Set<String> accountSet = new HashSet<>(16);
        //如果账号为空，找到对应的数据集的全部科目
        Set<String> accountNumberSet = new HashSet<>(16);
        //调整规则校验，如果组织不对，则排除
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, SysDimensionEnum.Entity.getNumber());
        for (DynamicObject ruleDetail : adjustRuleInfo) {
            //取出可调组织的成员
            Set<String> entityMemSet = new HashSet<>(16);
            // A rule with an entity range applies only when entityNumber is empty or falls in the
            // expanded range; a rule without one applies to every entity.
            String entityMemberStr = ruleDetail.getString("entity");
            if (StringUtils.isNotEmpty(entityMemberStr)) {
                String[] dimMemberArr = entityMemberStr.split(";");
                for (String perDimMem : dimMemberArr) {
                    // Each ";"-separated entity token is expanded in the entity view of the
                    // business model.
                    entityMemSet.addAll(getEntityMemberNumberSet(modelCacheHelper, memberPropCache, perDimMem, viewId));
                }
                if (!StringUtils.isEmpty(entityNumber) && !entityMemSet.contains(entityNumber)) {
                    continue;
                }
                String dimMemberStr = ruleDetail.getString("account");
                if (StringUtils.isEmpty(dimMemberStr)) {
                    // With no account range the rule allows every account of its dataset; those
                    // numbers go straight into the result set.
                    DynamicObject dataset = ruleDetail.getDynamicObject("dataset");
                    if(dataset==null){
                        // This discards results gathered from earlier rules, so the caller gets
                        // null as for a missing rule collection.
                        return null;
                    }
                    Dimension dimension = modelCacheHelper
                            .getDimension(SysDimensionEnum.Account.getNumber());
                    //查询数据集下的科目
                    accountNumberSet.addAll(dimension.getAllMembersByDataSetId(dataset.getLong("id")).stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                } else {
                    String[] accMemberArr = dimMemberStr.split(";");
                    // Account tokens are kept as raw "number!!scope" strings and expanded only
                    // after all rules are read, so duplicate tokens are expanded once.
                    accountSet.addAll(Arrays.asList(accMemberArr));
                }
            } else {
                String dimMemberStr = ruleDetail.getString("account");
                if (StringUtils.isEmpty(dimMemberStr)) {
                    DynamicObject dataset = ruleDetail.getDynamicObject("dataset");
                    if(dataset==null){
                        return null;
                    }
                    Dimension dimension = modelCacheHelper
                            .getDimension(SysDimensionEnum.Account.getNumber());

                    //查询数据集下的科目
                    accountNumberSet.addAll(dimension.getAllMembersByDataSetId(dataset.getLong("id")).stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                } else {
                    String[] accMemberArr = dimMemberStr.split(";");
                    accountSet.addAll(Arrays.asList(accMemberArr));
                }
            }
        }

        // Each token must have a second "!!" part that parses as an int; otherwise this throws.
        for (String dimMem : accountSet) {
            String[] dimMemArr = dimMem.split("!!");
            String memNum = dimMemArr[0];
            int memScope = Integer.parseInt(dimMemArr[1]);
            List<Member> memberList = modelCacheHelper
                    .getMember(SysDimensionEnum.Account.getNumber(), 0L, memNum, memScope);
            if (memberList != null) {
                List<String> memberNumbers = memberList.stream()
                        .map(BaseCache::getNumber).collect(Collectors.toList());
                accountNumberSet.addAll(memberNumbers);
            }

        }
        return accountNumberSet;
    }

    /**
     * Expands one entity token of the form "number!!type" or "number!!type!!scope". The Property
     * type collects the members carrying the named property value in the view, and the Member type
     * collects members by the number and its scope. Any other type gives an empty set.
     */
    public static Set<String> getEntityMemberNumberSet(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String dimMem, Long viewId) {
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        Set<String> dimMemNums = new HashSet<>(16);
        String[] dimMemArr = dimMem.split("!!");
        String memNum = dimMemArr[0];
        String type = dimMemArr[1];
        if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(SysDimensionEnum.Entity.getNumber(), memNum);
            List<Member> membersByPropValues = memberPropCache.getMembersByPropValues(dimension.getId(), viewId, propertyValue.getId());
            if(membersByPropValues!=null){
                Set<String> memberNumbers = membersByPropValues.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                List<Member> allMembers = dimension.getAllMembers(viewId);
                Set<String> allMemberNumber = allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                // Keeps only property matches that are members of the given view.
                memberNumbers.retainAll(allMemberNumber);
                dimMemNums.addAll(memberNumbers);

            }
        }else if(RangeF7PropertyCataEnum.Member.getIndex().equals(type)){
            // Only the Member type needs the third part; a token without it throws here.
            int memScope = Integer.parseInt(dimMemArr[2]);
            List<Member> memberList = modelCacheHelper
                    .getMember(SysDimensionEnum.Entity.getNumber(), viewId, memNum, memScope);
            if (memberList != null) {
                List<String> memberNumbers = memberList.stream()
                        .map(BaseCache::getNumber).collect(Collectors.toList());
                dimMemNums.addAll(memberNumbers);
            }
        }
        return dimMemNums;
    }

    /**
     * Builds the custom dimension info for the business model and adds to each dimension the id
     * and number of its member with membersource true whose number ends in "None". An empty info
     * collection is returned without querying.
     */
    public static DynamicInfoCollection getCustomDimsInfoCache(Long modelId, Long bizModelId) {
        DynamicInfoCollection customDimInfo = AdjustHelper.buildCustomDimInfo(modelId,bizModelId);
        if (!customDimInfo.isEmpty()) {
            List<Object> id = customDimInfo.getAllValOfOneProp("id");
            List<Long> dimensions = new ArrayList<>(id.size());
            id.forEach(e->dimensions.add(Convert.toLong(e, 0L)));
            QFBuilder qb = new QFBuilder("dimension", "in", dimensions);
            qb.add("membersource", "=", true);
            qb.add("number", "like", "%None");
            DynamicObjectCollection defMembers = QueryServiceHelper.query("epm_userdefinedmembertree", "id,dimension,number",
                    qb.toArray());
            // If several such members exist for one dimension, the last one read overwrites the
            // earlier values.
            for (DynamicObject member : defMembers) {
                String memberId = member.getString("id");
                String dimensionId = member.getString("dimension");
                DynamicInfoCollection.InfoObject infoOb = customDimInfo.getInfoByOneProp("id", dimensionId);
                infoOb.setValueByPropName("defMemberId", memberId);
                infoOb.setValueByPropName("defMemberNum", member.getString("number"));
            }
        }
        return customDimInfo;
    }
    /**
     * Collects the member numbers the adjust rules allow in the custom dimension stored under
     * field `key`, limited to rules whose account range contains accountNumber or that have no
     * account range. An applicable rule with an empty `key` field makes the method return null.
     */
    public static Set<String> getAllCustomDimNumbers(String key, DynamicObjectCollection ruleDetailList,
                                                     String accountNumber, IModelCacheHelper modelCacheHelper, Long modelId, Long bizModelId){
        //根据调整规则取当前自定义维度的可调成员
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        Set<String> dimMemSet = new HashSet<>(16);
        Set<String> dimMemNums = new HashSet<>(16);
        DynamicInfoCollection customDimInfo = getCustomDimsInfoCache(modelId,bizModelId);
        // The info is passed on as a Base64 string, and getCurrentDimNum deserializes it again for
        // each token.
        String customDimStr = SerializationUtils.serializeToBase64(customDimInfo);
        for (DynamicObject ruleDetail : ruleDetailList) {
            Set<String> accountMemSet = new HashSet<>(16);
            String accountMemberStr = ruleDetail.getString("account");
            if (StringUtils.isNotEmpty(accountMemberStr)) {
                String[] dimMemberArr = accountMemberStr.split(";");
                for (String perDimMem : dimMemberArr) {
                    String[] dimMemArr = perDimMem.split("!!");
                    String memNum = dimMemArr[0];
                    int memScope = Integer.parseInt(dimMemArr[1]);
                    List<Member> memberList = modelCacheHelper
                            .getMember(SysDimensionEnum.Account.getNumber(), 0L, memNum, memScope);
                    if (memberList != null) {
                        List<String> memberNumbers = memberList.stream()
                                .map(BaseCache::getNumber).collect(Collectors.toList());
                        accountMemSet.addAll(memberNumbers);
                    }
                }
                // When accountNumber is empty, rules with an account range add nothing; only rules
                // without an account range contribute.
                if (!StringUtils.isEmpty(accountNumber)) {
                    if(accountMemSet.contains(accountNumber)){
                        String dimMemberStr = ruleDetail.getString(key);
                        if (StringUtils.isEmpty(dimMemberStr)) {
                            return null;
                        }
                        String[] accMemberArr = dimMemberStr.split(";");
                        dimMemSet.addAll(Arrays.asList(accMemberArr));
                    }
                }
            } else {
                String dimMemberStr = ruleDetail.getString(key);
                if (StringUtils.isEmpty(dimMemberStr)) {
                    return null;
                }
                String[] accMemberArr = dimMemberStr.split(";");
                dimMemSet.addAll(Arrays.asList(accMemberArr));
            }
        }
        // Tokens are "number!!scope" strings; a missing or non-numeric scope throws.
        for (String dimMem : dimMemSet) {
            String[] dimMemArr = dimMem.split("!!");
            String memNum = dimMemArr[0];
            int memScope = Integer.parseInt(dimMemArr[1]);
            // The controlkey looked up is "adj" plus the rule field key, e.g. a key "customdim1"
            // would look up "adjcustomdim1".
            String currentDimNum = getCurrentDimNum("adj" + key, customDimStr);
            // An empty serialized string stops expansion and returns what has been collected so
            // far.
            if (StringUtils.isEmpty(customDimStr)) {
                return dimMemNums;
            }

            // 按范围获取成员
            List<Member> memberList = modelCacheHelper.getMember(currentDimNum, dimViewMap.get(currentDimNum), memNum, memScope);
            if (memberList != null) {
                List<String> memberNumbers = memberList.stream()
                        .map(BaseCache::getNumber).collect(Collectors.toList());
                dimMemNums.addAll(memberNumbers);
            }
        }
        return dimMemNums;
    }
    /**
     * Resolves a control key to the "number" of the dimension info whose controlkey equals it;
     * only keys containing "custom" are looked up, others give null.
     */
    public static String getCurrentDimNum(String ctrlKey, String customDimStr) {
        String dimNum = null;
        if (ctrlKey.contains("custom")) {
            DynamicInfoCollection customDims = SerializationUtils.deSerializeFromBase64(customDimStr);
            dimNum = (String)customDims.getValOfOnePropByAnotherProp("number", "controlkey", ctrlKey);
        }
        return dimNum;
    }

    /**
     * Maps each dimension number to the view id used by the business model.
     */
    public static Map<String, Long> getDimBaseViewMap(Long modelId, Long bizModelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        return modelCacheHelper.getViewsByBusModel(bizModelId);

    }

}
