// Stand-in, not the real class: only what this project calls, with plain defaults; getEntrycfgByApplyTemplate(ID) reads an
// apply template's columns from its entrycfgjson_tag (the ColumnList JSON its design page writes); the FIELD* keys are
// stand-in names; createEntryAp gives an entry's metadata with its key, createEntryFieldAp
// a column's with its key and name, getDimKeyList the keys of the dimension columns, getEntityData a bill's rows of an entry
// table in the runner's database.
package kd.epm.eb.business.applybill.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * Column lists come from a template's JSON, and bill rows come from the runner's database, laid
 * out as the fixed keys followed by the columns in list order. Apart from the metadata builders
 * and getDimKeyList, the helpers are empty or give null or false.
 */
public class ApplyTemplateUtils {

    public static String FIELD_COMBINEDIMENSION = "combinedimension"; // stand-in value

    public static String FIELD_REJECT_STATUS = "rejectstatus"; // stand-in value

    public static String FIELD_SUBTOTAL_STATUS = "subtotalstatus"; // stand-in value

    public static String FIELDSQL_COMBINEDIMENSION = "fcombinedimension"; // stand-in value

    public static String FIELD_DETAILID = "detailid"; // stand-in value

    public static String FIELDSQL_DETAILID = "fdetailid"; // stand-in value

    public static String FIELD_BUSPLANDETAIL = "busplandetail"; // stand-in value

    public static String FIELDSQL_BUSPLANDETAIL = "fbusplandetail"; // stand-in value

    public static String FIELD_BIZPLAN_TABKEY = "bizplantabkey"; // stand-in value

    public static String FIELDSQL_BIZPLAN_TABKEY = "fbizplantabkey"; // stand-in value

    public static ColumnList getEntrycfgByApplyTemplateID(Object templateId) {
        // A template that loads as null falls through to an empty ColumnList.
        return getEntrycfgByApplyTemplate(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(templateId, "eb_applytemplate"));
    }

    public static EntryFieldAp createEntryFieldAp(String key, String colName) {
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setKey(key);
        entryFieldAp.setName(new kd.bos.dataentity.entity.LocaleString(colName));
        return entryFieldAp;
    }

    public static BasedataProp createBaseDataProp(String controlKey, Object memberModel) {
        return null;
    }

    public static TextProp createTextProp(String controlKey, Object name) {
        return null;
    }

    public static void addFieldAps(EntryAp entryAp, Object object, List toShowCols, boolean flag, Object object2) {
    }

    public static Map<String, Integer> getColumnIndexMap(List mainColumns) {
        return null;
    }

    public static String dealSpColumnKey(BaseColumn coll) {
        return null;
    }

    public static Set<String> getCurrencyColumnKeys(List entryColumns, Long modelId) {
        return null;
    }

    public static List<String> getDimKeyList(List collect) {
        // the keys of the dimension columns
        List<String> keys = new ArrayList<>();
        for (Object c : collect) {
            if (c instanceof kd.epm.eb.common.applytemplatecolumn.DimensionColumn || c instanceof kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn) {
                keys.add(((BaseColumn) c).getKey());
            }
        }
        return keys;
    }

    public static Object instanceApplyBillModel(Object dataEntity) {
        return null;
    }

    public static void selectDimMembInfoOnTemp(BgApplyENtryInfo eNtryInfo, Map hideDimMap, Map colDimMap, IModelCacheHelper modelCacheHelper) {
    }

    public static String buildInsertSql(Object entryTable, List columns) {
        return null;
    }

    public static Set<String> getColDimNums(String cachedataTag) {
        return null;
    }

    public static void getRateColumnAndUpFormula(List colList, Long modelId) {
    }

    public static String getMapKeyByValue(Map mainrowkeyMaprownumber, String sameRowNum) {
        return null;
    }

    public static Set<String> notAggMetricColumn(Object entryColumns, Object modelId) {
        return null;
    }

    public static boolean isMeasureColumn(BaseColumn column) {
        return false;
    }

    public static EntryAp createEntryAp(String entityNumber, List columnList, boolean flag, boolean orderAndFilter, MemberShowType memberShowType) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entityNumber);
        // Only the key is set; the column list, flags and show type are ignored.
        return entryAp;
    }

    public static void setEntryEntiryDefaultValueByDim(Object entryTable, String field, Object entryColumns, DynamicObjectCollection bizentryEntity, String rowSourceBillNumber, BigDecimal unitData, Set currencyColumnKeys, String tabkey, Object modelId, Map rowDimGroup, Map hideDimMembers, EntryTemplateConfig entryTemplateConfig) {
    }

    public static EntryAp createEntryAp(String entityNumber, List biz_collect) {
        return createEntryAp(entityNumber, biz_collect, true, false, null);
    }

    public static void initControl(OnGetControlArgs e, String controlKey, String entityKey, EntryGrid grid, Object biz_collect) {
    }

    public static void getHaveDataTableKeys(Object entryTable, String field, Object entryColumns, String rowSourceBillNumber, String tableKey, ArrayList openTableKeys) {
    }

    public static List<Object[]> getBatchBillData(Object entryTable, Set billNumbers, List main_collect) {
        return null;
    }

    public static void filterDataByOrg(List collectBillData, List main_collect, Set entityIds, List dimKeysList) {
    }

    public static EntryTemplateConfig convertToBaseConfig(DynamicObject tempObj, FormTypeEnum formTypeEnumByBillType, IModelCacheHelper modelCacheHelper, Map allDimValSetting) {
        return null;
    }

    /** The bill's rows of that entry table: the fixed columns, then each column's value (its f<key>; the table's name of a special column) at its place. */
    public static List<Object[]> getEntityData(Object entryTable, Long billId, Object entryColumns) {
        List<Object[]> rows = new ArrayList<>();
        String table = entryTable == null ? null : entryTable.toString();
        // A missing table name, bill id or table gives an empty list rather than an error.
        if (table == null || billId == null || !kd.bos.db.DB.exitsTable(null, table)) {
            return rows;
        }
        List<?> columns = (List<?>) entryColumns;
        // Field names are lowercased so the presence check below does not depend on the database's
        // letter case.
        List<String> fields = kd.bos.db.DB.getColumnNames(null, table).stream().map(String::toLowerCase).collect(java.util.stream.Collectors.toList());
        String[] fixed = kd.epm.eb.common.applybill.ApplyBillConstant.fixEntityTableKey;
        kd.bos.db.DB.query(null, "select * from " + table + " where fid = ? order by fentryid", new Object[] {billId}, rs -> {
            while (rs.next()) {
                Object[] row = new Object[fixed.length + columns.size()];
                for (int i = 0; i < fixed.length; i++) {
                    row[i] = rs.getObject(fixed[i]);
                }
                for (int i = 0; i < columns.size(); i++) {
                    String key = ((BaseColumn) columns.get(i)).getKey();
                    // Special columns, matched by key prefix, read their shared field: a key
                    // "detailid2" reads fdetailid, while a key "amount" reads famount.
                    String field = key.startsWith(FIELD_COMBINEDIMENSION) ? FIELDSQL_COMBINEDIMENSION : key.startsWith(FIELD_DETAILID) ? FIELDSQL_DETAILID
                            : key.startsWith(FIELD_BUSPLANDETAIL) ? FIELDSQL_BUSPLANDETAIL : key.startsWith(FIELD_BIZPLAN_TABKEY) ? FIELDSQL_BIZPLAN_TABKEY : "f" + key;
                    // A column marked ignoreDB, or one whose field the table lacks, stays null in
                    // the row.
                    if (!((BaseColumn) columns.get(i)).isIgnoreDB() && fields.contains(field.toLowerCase())) {
                        row[fixed.length + i] = rs.getObject(field);
                    }
                }
                rows.add(row);
            }
            return null;
        });
        return rows;
    }

    public static ColumnList getEntrycfgByApplyTemplate(Object e) {
        String json = e == null ? null : ((DynamicObject) e).getString("entrycfgjson_tag");
        // A null record or empty JSON gives an empty ColumnList instead of failing.
        return json == null || json.isEmpty() ? new ColumnList() : kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, ColumnList.class);
    }

    public static void changeVarOnColumn(ColumnList columnList, Object dataSetId, IModelCacheHelper modelCacheHelper, Map varInfo) {
    }

    public static void registEntryDynamicProps(EntryType entryType, Object planFixCols) {
    }

    public static void replaceKeyForformula(Map columnKeyMap, Collection columnsCopy) {
    }

    public static EntryAp createEntryAp(String showEntryKey, List collect, boolean flag) {
        return createEntryAp(showEntryKey, collect, flag, false, null);
    }

    public static void replaceKeyForformula(Map columnKeyMap, List bizBaseColumnCopy) {
    }

    public static String validateKeyIsRefrence(String selectColumnKey, List columns, Object columnCategory) {
        return null;
    }

    public static String validateKeyIsRefrenceSummary(String selectColumnKey, Object columns) {
        return null;
    }
}
