// Stand-in, not the real class: only what this project calls, with plain defaults.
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
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;

public class ApplyBillPluginUitl {

    public static Map<String, String> selectBizEntryAggKeys(List bizColumns2) {
        return null;
    }

    public static void arrangeCombine(List allArrays, ArrayList arrayList, int value, List results) {
    }

    public static List<String> getMatchSourceKeys(List sourceKeys, int rowIndex, Object model) {
        return null;
    }

    public static void selectToUpdateVal(Map moddifVals, Object entryTable, Long userId, Timestamp now, Long rowId, Map toUpdateVals) {
    }

    public static Map<String, ApplyTemplateDimensionRelation> getTargetKeyMapApplyTemplateDimensionRelations(Object entryColumns) {
        return null;
    }

    public static String selectDimMembIdStr(StringBuilder sb, DynamicObject row, Object dimKeysList) {
        return null;
    }

    public static void rollBackVal(Object[] rowData, Object columnIndex, Map modifSplitData) {
    }

    public static Map<Long, EntryTemplateConfig> buildTempConfig(Set templateIds, FormTypeEnum billFormType, IModelCacheHelper modelCacheHelper, HashMap hashMap) {
        return null;
    }

    public static Map<Long, DetailMembBillData> buildSourceData(Map allData, Map allTempConfigOnNumber, IModelCacheHelper modelCacheHelper) {
        return null;
    }

    public static void saveAuditBillOlapData(List toSaveOlapData, Object object, Object object2, IModelCacheHelper modelCacheHelper, Object object3) {
    }

    public static Map<Long, Map<String, Map<String, Object>>> mergeAdjustRecord(List adjustRecords, Map templateConfigMap) {
        return null;
    }

    public static void setColumnBaseStatus(List main_collect, Map colConfig) {
    }

    public static void setColumnCustomStatus(List main_collect, Map templateColumnsFormat, Long templateId) {
    }

    public static EntryTemplateConfig createMainEntryConfig(DynamicObject template, List main_collect, String string, IModelCacheHelper modelCacheHelper, Map colConfigMap, Long datasetId, Map varInfo, List dimCfg) {
        return null;
    }

    public static Set<String> getSummaryDisplayKeysFromTempBaseConfig(List main_collect, Map colSummaryDisplayConfig) {
        return null;
    }

    public static EntryTemplateConfig createBizEntryConfig(DynamicObject template, List biz_collect, String string, Long modelId, Long datasetId, IModelCacheHelper modelCacheHelper, ColumnList columnList, Map varInfo) {
        return null;
    }

    public static Long getReportSchemeByBill(String billNumber, String billType) {
        return null;
    }

    public static SchemeAssignDimGroup getReportSchemeAssignDimGroupByBill(String billNumber, String billType) {
        return null;
    }

    public static void updateNewRowChangeRecord(List newRowRecords, EntryTemplateConfig tempConfig, IModelCacheHelper modelCacheHelper) {
    }

    public static void saveAuditBillOlapData(Object blendedSaveOlap, List list, EntryTemplateConfig value, DetailMembBillData detailMembBillData, IModelCacheHelper modelCacheHelper, Object object, String billType) {
    }

    public static Map<String, List<Map<String, String>>> getRowMemberByFilterDimensionScheme(List relationDimColumns) {
        return null;
    }

    public static void rollbackBillData(String billNum, SchemeAssignDimGroup schemeAssignDimGroup, Set refBillNumbs, Long modelId, String billType, CentralAppShowInfo showInfo) {
    }
}
