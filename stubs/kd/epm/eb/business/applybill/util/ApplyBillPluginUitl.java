// Stand-in, not the real class: only what this project calls, with plain defaults; the entry configs of a template's
// main and business columns (createMainEntryConfig/createBizEntryConfig) are built from its columns, and the columns'
// base status from the template's column settings; no column has a dimension relation; a bill number's scheme, year, version
// and data type are read from its apply bill record.
package kd.epm.eb.business.applybill.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimensionRelation;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;

/**
 * Most helpers here are empty or return null. Only the column status setters, the two entry config
 * builders, the summary key reader and the bill scheme lookup do work.
 */
public class ApplyBillPluginUitl {

    public static Map<String, String> selectBizEntryAggKeys(List bizColumns) {
        return null;
    }

    public static void arrangeCombine(List allArrays, ArrayList combination, int index, List results) {
    }

    public static List<String> getMatchSourceKeys(List sourceKeys, int rowIndex, Object model) {
        return null;
    }

    public static void selectToUpdateVal(Map moddifVals, Object entryTable, Long userId, Timestamp now, Long rowId, Map toUpdateVals) {
    }

    public static Map<String, ApplyTemplateDimensionRelation> getTargetKeyMapApplyTemplateDimensionRelations(Object entryColumns) {
        return new HashMap<>(); // no dimension relation set on the columns
    }

    public static String selectDimMembIdStr(StringBuilder sb, DynamicObject row, Object dimKeysList) {
        return null;
    }

    public static void rollBackVal(Object[] rowData, Object columnIndex, Map modifSplitData) {
    }

    public static Map<Long, EntryTemplateConfig> buildTempConfig(Set templateIds, FormTypeEnum billFormType, IModelCacheHelper modelCacheHelper, HashMap cache) {
        return null;
    }

    public static Map<Long, DetailMembBillData> buildSourceData(Map allData, Map allTempConfigOnNumber, IModelCacheHelper modelCacheHelper) {
        return null;
    }

    public static void saveAuditBillOlapData(List toSaveOlapData, Object templateConfig, Object sourceData, IModelCacheHelper modelCacheHelper, Object auditTrailCfg) {
    }

    public static Map<Long, Map<String, Map<String, Object>>> mergeAdjustRecord(List adjustRecords, Map templateConfigMap) {
        return null;
    }

    public static void setColumnBaseStatus(List main_collect, Map colConfig) {
        // a column is editable unless set read-only, shown unless set hidden
        for (Object o : main_collect) {
            BaseColumn column = (BaseColumn) o;
            Object setting = colConfig == null ? null : colConfig.get(column.getKey());
            // The editable flag is always overwritten, but visibility is only ever turned off, so
            // a column hidden earlier stays hidden.
            column.setEnable(!kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum.READONLY.equals(setting));
            if (kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum.HIDE.equals(setting)) {
                column.setBaseVisible(false);
            }
        }
    }

    public static void setColumnCustomStatus(List main_collect, Map templateColumnsFormat, Long templateId) {
        // no user format kept: each column shows as its base status says
        for (Object o : main_collect) {
            BaseColumn column = (BaseColumn) o;
            column.setCustomVisible(true);
        }
    }

    public static EntryTemplateConfig createMainEntryConfig(DynamicObject template, List main_collect, String entryTable, IModelCacheHelper modelCacheHelper, Map colConfigMap, Long datasetId, Map varInfo, List dimCfg) {
        return entryConfig(template, main_collect, entryTable, datasetId);
    }

    /** The entry config of a template's columns: their keys, indexes, dimension keys and numbers, measure keys, entry table, hidden dimensions' members. */
    private static EntryTemplateConfig entryConfig(DynamicObject template, List<?> columns, String entryTable, Long datasetId) {
        EntryTemplateConfig config = new EntryTemplateConfig();
        config.put("templateID", template.getLong("id"));
        config.put("number", template.getString("number"));
        config.put("name", template.getString("name"));
        // A non-zero model_id is used; otherwise the model field is read.
        config.put("modelId", template.getLong("model_id") != 0L ? template.getLong("model_id") : template.getLong("model"));
        config.put("datasetId", datasetId);
        config.put("unit", template.getString("amountunit"));
        config.put("entryTable", entryTable);
        config.put("entryColumns", new java.util.ArrayList<>(columns));
        // Hidden members come from the template's cachedata_tag, with no model cache or variable
        // settings passed.
        config.put("hiddenDimMemMap", BgApplyBillUtils.getInstance().getHiddenDimMemMap(template.getString("cachedata_tag"), datasetId, null, null));
        Map<String, Integer> index = new java.util.LinkedHashMap<>();
        List<String> dimKeys = new java.util.ArrayList<>();
        Map<String, String> keyDims = new java.util.LinkedHashMap<>();
        Set<String> measureKeys = new java.util.LinkedHashSet<>();
        Set<String> colDims = new java.util.LinkedHashSet<>();
        for (int i = 0; i < kd.epm.eb.common.applybill.ApplyBillConstant.fixEntityTableKey.length; i++) {
            index.put(kd.epm.eb.common.applybill.ApplyBillConstant.fixEntityTableKey[i], i); // the fixed columns lead each row
        }
        for (int i = 0; i < columns.size(); i++) {
            BaseColumn column = (BaseColumn) columns.get(i);
            String key = column.getKey();
            // With the four fixed keys, the third column in the list gets index 6.
            index.put(key, kd.epm.eb.common.applybill.ApplyBillConstant.fixEntityTableKey.length + i); // after the fixed columns
            String dimNumber = column instanceof kd.epm.eb.common.applytemplatecolumn.DimensionColumn ? ((kd.epm.eb.common.applytemplatecolumn.DimensionColumn) column).getDimNumber()
                    : column instanceof kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn ? ((kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn) column).getDimNumber() : null;
            if (dimNumber != null) {
                dimKeys.add(key);
                keyDims.put(key, dimNumber);
            } else if (column instanceof kd.epm.eb.common.applytemplatecolumn.MeasureColumn) {
                measureKeys.add(key);
                ((kd.epm.eb.common.applytemplatecolumn.MeasureColumn) column).getDataMapDimensions().forEach(d -> colDims.add(d.getDimNum()));
            }
            // Special keys are matched by prefix, and only the first matching prefix in this chain
            // sets a config entry.
            if (key != null && key.startsWith(ApplyTemplateUtils.FIELD_SUBTOTAL_STATUS)) {
                config.put("subtotalKey", key);
            } else if (key != null && key.startsWith(ApplyTemplateUtils.FIELD_BUSPLANDETAIL)) {
                config.put("busPlanDetailKey", key);
            } else if (key != null && key.startsWith(ApplyTemplateUtils.FIELD_COMBINEDIMENSION)) {
                config.put("combineDimensionKey", key);
            } else if (key != null && key.startsWith(ApplyTemplateUtils.FIELD_DETAILID)) {
                config.put("bizDetailKey", key);
            } else if (key != null && key.startsWith(ApplyTemplateUtils.FIELD_BIZPLAN_TABKEY)) {
                config.put("bizPlanTabKey", key);
            }
        }
        config.put("columnIndex", index);
        config.put("dimKeysList", dimKeys);
        // Every dimension column is also listed as not-tree, and the aggregated, modifiable and
        // currency keys are all the measure keys.
        config.put("notTreeDimKeys", new java.util.ArrayList<>(dimKeys));
        config.put("columnMapDimNum", keyDims);
        config.put("rowDimNums", new java.util.ArrayList<>(keyDims.values()));
        config.put("colDimNums", colDims);
        config.put("currencyColumnKeys", measureKeys);
        config.put("aggKeys", new java.util.LinkedHashSet<>(measureKeys));
        config.put("modifKeys", new java.util.LinkedHashSet<>(measureKeys));
        return config;
    }

    public static Set<String> getSummaryDisplayKeysFromTempBaseConfig(List main_collect, Map colSummaryDisplayConfig) {
        Set<String> keys = new java.util.LinkedHashSet<>();
        if (colSummaryDisplayConfig != null) {
            // Only the keys of the display config are taken; main_collect and the config's values
            // are ignored.
            colSummaryDisplayConfig.forEach((k, v) -> keys.add(String.valueOf(k)));
        }
        return keys;
    }

    public static EntryTemplateConfig createBizEntryConfig(DynamicObject template, List biz_collect, String entryTable, Long modelId, Long datasetId, IModelCacheHelper modelCacheHelper, ColumnList columnList, Map varInfo) {
        return entryConfig(template, biz_collect, entryTable, datasetId);
    }

    public static Long getReportSchemeByBill(String billNumber, String billType) {
        return null;
    }

    /** The model, scheme, year, version and data type of the apply bill of that number (its eb_bgapplybill record). */
    public static SchemeAssignDimGroup getReportSchemeAssignDimGroupByBill(String billNumber, String billType) {
        DynamicObject bill = kd.bos.servicehelper.QueryServiceHelper.queryOne("eb_bgapplybill", "model, applyscheme, year, version, datatype",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("billnumber", "=", billNumber)});
        // The result is null when no eb_bgapplybill record has that number, and billType plays no
        // part in the query.
        return bill == null ? null : new SchemeAssignDimGroup(bill.get("model"), bill.get("applyscheme"), bill.get("year"), bill.get("version"), bill.get("datatype"));
    }

    public static void updateNewRowChangeRecord(List newRowRecords, EntryTemplateConfig tempConfig, IModelCacheHelper modelCacheHelper) {
    }

    public static void saveAuditBillOlapData(Object blendedSaveOlap, List changeRecords, EntryTemplateConfig templateConfig, DetailMembBillData detailMembBillData, IModelCacheHelper modelCacheHelper, Object auditTrailCfg, String billType) {
    }

    public static Map<String, List<Map<String, String>>> getRowMemberByFilterDimensionScheme(List relationDimColumns) {
        return null;
    }

    public static void rollbackBillData(String billNum, SchemeAssignDimGroup schemeAssignDimGroup, Set refBillNumbs, Long modelId, String billType, CentralAppShowInfo showInfo) {
    }
}
