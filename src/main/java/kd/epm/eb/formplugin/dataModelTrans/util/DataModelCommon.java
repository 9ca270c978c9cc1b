/*
 * Shared helpers for importing and exporting a model's main and sub systems, reached through one
 * lazily created instance, plus a static zip helper. The query methods read a model's non-system
 * dimensions and the id, number and unique-key columns of a table registered in
 * DataModelTransEnum. getTableEntity and getTableEntityForDM build a TableEntity holding a table's
 * primary keys, and the columns and typed fields that also appear as keys in a sample row of that
 * table's JSON data. getTableEntity reads types from database metadata; when that fails,
 * getTableEntityForDM takes them from entity metadata, a fixed rule for "_l" tables, or the static
 * defaultTableFieldsMap. The remaining methods check import parameters, format stack traces and
 * package JSON error logs into a zip uploaded to the temporary file cache.
 */
package kd.epm.eb.formplugin.dataModelTrans.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;

import org.apache.commons.lang3.StringUtils;

/**
 * 当前类用于：模型主子体系的导入及导出的相关复用业务
 * -- 这里的方法，一般供多方调用
 *
 */
public class DataModelCommon {
    /**
     * Shared logger, also handed to DataModelUtil.doLog so its messages carry this class's name.
     */
    private static final Log log = LogFactory.getLog(DataModelCommon.class);

    /**
     * Compared for equality against the import parameter's SQL batch value in isSpecSqlBatch.
     */
    public static final int logBatch = 8886;
    //静态内部类实现单例模式，确保了线程安全、节约了资源
    private static class InnerClass{
        private static DataModelCommon instance = new DataModelCommon();
    }
    /**
     * Returns the same instance on every call; the instance holds no fields, so callers share
     * nothing but the static members.
     */
    public static DataModelCommon getInstance(){
        return InnerClass.instance;
    }

    /**
     * Private so that instances come only through getInstance.
     */
    private DataModelCommon() {
    }

    /**
     * Returns the model's non-system dimensions from epm_dimension; membermodel and membertable
     * are aliased to formid and tablename, so callers read each dimension's member form and member
     * table under those names.
     */
    public DataSet queryUserDefinDim(Long modelID) {
        String selectFields = "id,number,shortnumber,name,membermodel as formid,membertable as tablename ";
        QFilter qFilter = new QFilter("model", "=", modelID);
        qFilter.and(new QFilter("issysdimension", "=", Boolean.FALSE));
        String formID = "epm_dimension";
        return QueryServiceHelper.queryDataSet(DataModelConstant.CLASSNAME, formID, selectFields, qFilter.toArray(), null);
    }

    /**
     * fills the where by tablename
     * @param modelID
     * @param tableName
     * @return
     */
    public DataSet queryRecordByTableName(Long modelID, String tableName) {
        //query the table set
        DataModelTransEnum enumObj = DataModelTransEnum.getEnumByTableName(tableName);
        // An unregistered table or a null model id gives a null DataSet instead of an exception,
        // so callers must check for null before iterating.
        if(enumObj == null || modelID == null) {
            DataModelUtil.doLog("queryRecordByTableName getEnumByTableName is null.", log);
            return null;
        }

        // All column names come from the enum entry, so the SQL only ever selects from and filters
        // on names that DataModelTransEnum defines.
        String FmodelID = enumObj.getFilterModelField();
        String FID = enumObj.getFID();
        String FNumber = enumObj.getFnumber();
        String selectFields = FID + "," + FNumber;
        // Unique fields are added only when non-empty; for example, id field fid, number field
        // fnumber and unique fields fa,fb give the select list "fid,fnumber,fa,fb".
        selectFields += StringUtils.isEmpty(enumObj.getUniqueFields()) ? "" : "," + enumObj.getUniqueFields();

        SqlBuilder whereB = new SqlBuilder();
        // The always-true "1=1" lets the model condition be appended with a leading " and "
        // whether or not other conditions exist.
        whereB.append(" where 1=1 ");

        // When the enum gives an empty model field, no condition is added and every row of the
        // table is returned.
        if(FmodelID.length() > 0) {
            //模型条件
            //模型表本身，没有Fmodel条件
            whereB.append(" and ").append(FmodelID).append(" = ").append(modelID.toString());
        }
        SqlBuilder sqlB = new SqlBuilder();
        // With model field fmodel and model id 123, this yields " select fid,fnumber from t_x
        // where 1=1  and fmodel = 123".
        sqlB.append(" select ").append(selectFields).append(" from ").append(tableName).appendSqlBuilder(whereB);
        //查询非动态表
        return DB.queryDataSet(DataModelConstant.CLASSNAME, BgFormConstant.DBROUTE, sqlB);
    }

    /**
     * get  table entity  by table name.
     * @param table
     * @return
     */
    public TableEntity getTableEntity(String table, JSONArray jsonCurTableAllDatas) {
        // Field metadata is fetched first because any exception here switches the whole build to
        // getTableEntityForDM, which derives types from entity metadata rather than the database.
        List<FieldInfo> fieldInfo;
        try {
            fieldInfo = DB.getFieldInfo(BgFormConstant.DBROUTE, table);
        } catch (Exception e) {
            //如果没有查询到表字段信息，改用元数据的方式获取
            return getTableEntityForDM(table, jsonCurTableAllDatas);
        }

        TableEntity tableEntity = new TableEntity();
        // Primary keys are upper-cased so they compare directly with the upper-case column and
        // field names stored below.
        List<String> pkids = DB.getPrimaryKeys(BgFormConstant.DBROUTE, table);
        //转化为大写
        pkids = pkids.stream().map(String::toUpperCase).collect(Collectors.toList());
        tableEntity.setPkids(pkids);
        tableEntity.setTableName(table);
        // The empty set and list are attached before they are filled, so later adds appear in the
        // returned entity and an early return still gives empty collections rather than null.
        Set<String> columnNameReturn = new HashSet(16);
        List<FieldInfo> fieldInfoReturn = new ArrayList<>(16);
        tableEntity.setColumns(columnNameReturn);
        tableEntity.setFields(fieldInfoReturn);

        List<String> columnNames = DB.getColumnNames(BgFormConstant.DBROUTE, table);
        JSONObject jsonobj = null;
        // Only index 1, or index 2 for t_eb_structofbperiod, is ever sampled; with fewer than two
        // elements no row is chosen and the entity keeps only its keys and name.
        int count = jsonCurTableAllDatas.size();
        if (count > 1) {
            //取一行数据用于判断字段
            jsonobj = (JSONObject) jsonCurTableAllDatas.get(1);
            if (table.equalsIgnoreCase("t_eb_structofbperiod")) {
                jsonobj = (JSONObject) jsonCurTableAllDatas.get(2);
            }
        }

        // Without a sample row, no column or field is kept.
        if (jsonobj == null) {
            return tableEntity;
        }

        // Matching is on the upper-cased column name, so a column fnumber is kept only if the
        // sample row has the key FNUMBER; a lower-case key does not match.
        for (String columnName : columnNames) {
            //表字段必须在json中出现
            if (jsonobj.containsKey(columnName.toUpperCase())) {
                columnNameReturn.add(columnName.toUpperCase());
            }
        }

        // colKeySet keeps only the first occurrence of each upper-cased field name, so names
        // repeated in the metadata, or differing only in case, produce one FieldInfo.
        Set<String> colKeySet = new HashSet(16);
        for (FieldInfo info : fieldInfo) {
            String fieldName = info.getFieldName().toUpperCase();
            if (colKeySet.contains(fieldName)) {
                continue;
            }
            if(!jsonobj.containsKey(fieldName)) {
                continue;
            }
            // A new FieldInfo carries the upper-case name with the database's own data type
            // string.
            fieldInfoReturn.add(new FieldInfo(fieldName, info.getDataType()));
            colKeySet.add(fieldName);
        }
        return tableEntity;
    }

    /**
     * get  table entity  by table name.
     * @param table
     * @return
     */
    public TableEntity getTableEntityForDM(String table,JSONArray jsonCurTableAllDatas) {
        // Builds the same keys, name and sample-row column filter as getTableEntity, then picks
        // the source of field types: entity metadata when the table is registered in
        // DataModelTransEnum, a fixed rule when the name ends with "_l", otherwise
        // defaultTableFieldsMap; a table matching none of these gets no fields.
        log.info("begin getTableEntityForDM.");
        TableEntity tableEntity = new TableEntity();
        List<String> pkids = DB.getPrimaryKeys(BgFormConstant.DBROUTE, table);
        //转化为大写
        pkids = pkids.stream().map(String::toUpperCase).collect(Collectors.toList());
        tableEntity.setPkids(pkids);
        tableEntity.setTableName(table);
        Set<String> columnNameReturn = new HashSet<>(16);
        List<FieldInfo> fieldInfoReturn = new ArrayList<>(16);
        tableEntity.setColumns(columnNameReturn);
        tableEntity.setFields(fieldInfoReturn);

        List<String> columnNames = DB.getColumnNames(BgFormConstant.DBROUTE, table);
        JSONObject jsonobj =null;
        int count = jsonCurTableAllDatas.size();
        if (count>1) {
            //取一行数据用于判断字段
            jsonobj = (JSONObject) jsonCurTableAllDatas.get(1);
            if (table.equalsIgnoreCase("t_eb_structofbperiod")) {
                jsonobj = (JSONObject) jsonCurTableAllDatas.get(2);
            }
        }

        if (jsonobj == null) {
            return tableEntity;
        }

        for (String columnName : columnNames) {
            //表字段必须在json中出现
            if (jsonobj.containsKey(columnName.toUpperCase())) {
                columnNameReturn.add(columnName.toUpperCase());
            }
        }

        // The enum lookup decides which of the three type sources below is used.
        DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(table);
        String dataType = null;
        Set<String> fieldSet = new HashSet<>(16);
        if(enumByTableName != null) {
            DataModelUtil.doLog("getTableEntity table:" + table, log);
            // Each property's alias is used as the column name and compared upper-cased against
            // the sample row's keys.
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(enumByTableName.getFormID());
            DataEntityPropertyCollection properties = type.getProperties();
            for (IDataEntityProperty property : properties) {
                String fieldName = property.getAlias();
                // LongProp properties flagged as reference ids are skipped before any type is
                // assigned.
                if (property instanceof LongProp) {
                    LongProp longProp = (LongProp) property;
                    if (longProp.isRefId()) {
                        continue;
                    }
                }
                // Mapping: LongProp, BasedataProp and BigIntProp give bigint; TimeProp and
                // DateTimeProp give timestamp; DecimalProp gives numeric, or int when it is also
                // an IntegerProp; TextProp, VarcharProp, ComboProp and BooleanProp give varchar.
                if(property instanceof LongProp || property instanceof BasedataProp || property instanceof BigIntProp) {
                    dataType = "bigint";
                }
                else if(property instanceof TimeProp || property instanceof DateTimeProp) {
                    dataType = "timestamp";
                }
                else if(property instanceof DecimalProp) {
                    dataType = "numeric";
                    if(property instanceof IntegerProp) {
                        dataType = "int";
                    }
                }
                else if(property instanceof TextProp || property instanceof VarcharProp ||
                    property instanceof ComboProp || property instanceof BooleanProp) {
                    dataType = "varchar";
                }
                // While no type has been chosen yet, the property is logged with its table and
                // alias and then skipped.
                if(dataType == null) {
                    DataModelUtil.doLog("table:" + table + ";property fieldname:" + fieldName, log);
                    continue;
                }
                //json中没有的字段跳过
                if(!jsonobj.containsKey(fieldName.toUpperCase())) {
                    continue;
                }
                // fieldSet ensures each upper-case name is added once even if several properties
                // share an alias.
                if (!fieldSet.contains(fieldName.toUpperCase())) {
                    fieldSet.add(fieldName.toUpperCase());
                    fieldInfoReturn.add(new FieldInfo(fieldName.toUpperCase(), dataType));
                }

            }
        }
        else if(table.endsWith("_l")) {
            // For "_l" tables, FID, FPKID and FENTITYID are typed bigint and every other column
            // varchar; for example a column fname becomes FNAME with type varchar, if the sample
            // row has that key.
            for (String columnName : columnNames) {
                String fieldName = columnName.toUpperCase();
                if("FID".equalsIgnoreCase(fieldName) || "FPKID".equalsIgnoreCase(fieldName) || "FENTITYID".equalsIgnoreCase(fieldName)) {
                    dataType = "bigint";
                }
                else {
                    dataType = "varchar";
                }
                if(!jsonobj.containsKey(fieldName)) {
                    continue;
                }
                if(!fieldSet.contains(fieldName)) {
                    fieldSet.add(fieldName);
                    fieldInfoReturn.add(new FieldInfo(fieldName, dataType));
                }
            }
        }
        else {
            //针对非增删改表
            Map<String, String> fieldTypeMap = defaultTableFieldsMap.get(table);
            // The map is keyed by exact lower-case table names, so a table name passed in another
            // case finds no entry and no fields are added; fields follow HashMap order, not column
            // order.
            if(fieldTypeMap != null) {
                for (Map.Entry<String, String> entry : fieldTypeMap.entrySet()) {
                    String fieldName = entry.getKey().toUpperCase();
                    String fieldType = entry.getValue();
                    if(!jsonobj.containsKey(fieldName)) {
                        continue;
                    }
                    fieldInfoReturn.add(new FieldInfo(fieldName, fieldType));
                }
            }
        }
        // The entity is returned with whatever fields the chosen branch added; its columns set was
        // filled earlier from the database column list.
        return tableEntity;
    }

    //非增删改表，附录字段类型
    private static final Map<String, Map<String, String>> defaultTableFieldsMap = new HashMap<>(16);
    static  {
        // Each computeIfAbsent creates the inner map for a table name; keys are upper-case column
        // names and values are the type names that getTableEntityForDM copies into FieldInfo.
        Map<String, String> t_eb_changetypeformula = defaultTableFieldsMap.computeIfAbsent("t_eb_changetypeformula", t->new HashMap<>(16) );
        t_eb_changetypeformula.put("FID", "bigint");
        t_eb_changetypeformula.put("FENTRYID", "bigint");
        t_eb_changetypeformula.put("FSEQ", "bigint");
        t_eb_changetypeformula.put("FFORMULVIEWID", "bigint");
        t_eb_changetypeformula.put("FFORMULA", "varchar");
        t_eb_changetypeformula.put("FFORMULANAME", "varchar");


        Map<String, String> t_eb_structofmetric_enum = defaultTableFieldsMap.computeIfAbsent("t_eb_structofmetric_enum", t->new HashMap<>(16) );
        t_eb_structofmetric_enum.put("FID", "bigint");
        t_eb_structofmetric_enum.put("FMODEL", "bigint");
        t_eb_structofmetric_enum.put("FENTRYID", "bigint");
        t_eb_structofmetric_enum.put("FSEQ", "bigint");
        t_eb_structofmetric_enum.put("FENUMNAME", "varchar");
        t_eb_structofmetric_enum.put("FENUMNUMBER", "varchar");
        t_eb_structofmetric_enum.put("FDIMID", "bigint");

        Map<String, String> t_eb_analyzeschemecols = defaultTableFieldsMap.computeIfAbsent("t_eb_analyzeschemecols", t->new HashMap<>(16) );
        t_eb_analyzeschemecols.put("FID", "bigint");
        t_eb_analyzeschemecols.put("FENTRYID", "bigint");
        t_eb_analyzeschemecols.put("FSEQ", "bigint");
        t_eb_analyzeschemecols.put("FISCOLHIDDEN", "varchar");
        t_eb_analyzeschemecols.put("FCOLNAME", "varchar");
        t_eb_analyzeschemecols.put("FCOLTYPE", "varchar");
        t_eb_analyzeschemecols.put("FCOLCONFIGJSON", "varchar");


        // t_eb_examine_temp, t_eb_examine_dimgrop and t_eb_templaterelation share the same three
        // bigint columns FID, FBASEDATAID and FPKID.
        Map<String, String> t_eb_examine_temp = defaultTableFieldsMap.computeIfAbsent("t_eb_examine_temp", t->new HashMap<>(16) );
        t_eb_examine_temp.put("FID", "bigint");
        t_eb_examine_temp.put("FBASEDATAID", "bigint");
        t_eb_examine_temp.put("FPKID", "bigint");

        Map<String, String> t_eb_scenarioentry = defaultTableFieldsMap.computeIfAbsent("t_eb_scenarioentry", t->new HashMap<>(16) );
        t_eb_scenarioentry.put("FID", "bigint");
        t_eb_scenarioentry.put("FAPPSCENARIOID", "bigint");
        t_eb_scenarioentry.put("FSYNCSTATUS", "varchar");
        // FSYNCDATE is typed timestamp here and in t_eb_viewentry and t_eb_memberpropertyvalue,
        // while the paired FSYNCSTATUS is varchar.
        t_eb_scenarioentry.put("FSYNCDATE", "timestamp");
        t_eb_scenarioentry.put("FENTRYID", "bigint");
        t_eb_scenarioentry.put("FSEQ", "bigint");


        // t_eb_entitynamerecord and t_eb_entitybizrecord share the FEFFDATE, FEXPDATE and
        // FMODIFYTIME timestamp columns; only the latter adds FCHANGETYPE.
        Map<String, String> t_eb_entitynamerecord = defaultTableFieldsMap.computeIfAbsent("t_eb_entitynamerecord", t->new HashMap<>(16) );
        t_eb_entitynamerecord.put("FID", "bigint");
        t_eb_entitynamerecord.put("FEFFDATE", "timestamp");
        t_eb_entitynamerecord.put("FMODIFIER", "bigint");
        t_eb_entitynamerecord.put("FENTITYID", "bigint");
        t_eb_entitynamerecord.put("FEXPDATE", "timestamp");
        t_eb_entitynamerecord.put("FSEQ", "bigint");
        t_eb_entitynamerecord.put("FMODIFYTIME", "timestamp");


        Map<String, String> t_eb_offsetruleaccounts = defaultTableFieldsMap.computeIfAbsent("t_eb_offsetruleaccounts", t->new HashMap<>(16) );
        t_eb_offsetruleaccounts.put("FID", "bigint");
        t_eb_offsetruleaccounts.put("FSENDERACCOUNT", "varchar");
        t_eb_offsetruleaccounts.put("FACCOUNTID", "bigint");
        t_eb_offsetruleaccounts.put("FENTRYID", "bigint");
        t_eb_offsetruleaccounts.put("FSEQ", "bigint");


        Map<String, String> t_eb_datasetdim = defaultTableFieldsMap.computeIfAbsent("t_eb_datasetdim", t->new HashMap<>(16) );
        t_eb_datasetdim.put("FID", "bigint");
        t_eb_datasetdim.put("FENTRYID", "bigint");
        t_eb_datasetdim.put("FSEQ", "bigint");
        t_eb_datasetdim.put("FDATASETDIM", "bigint");

        Map<String, String> t_eb_accountmetric = defaultTableFieldsMap.computeIfAbsent("t_eb_accountmetric", t->new HashMap<>(16) );
        t_eb_accountmetric.put("FID", "bigint");
        t_eb_accountmetric.put("FENTRYID", "bigint");
        t_eb_accountmetric.put("FSEQ", "bigint");
        t_eb_accountmetric.put("FISTOPOLY", "varchar");
        t_eb_accountmetric.put("FDATABYTIME", "varchar");
        t_eb_accountmetric.put("FSKIP", "varchar");
        t_eb_accountmetric.put("FCHANGE", "varchar");
        t_eb_accountmetric.put("FMETRIC", "bigint");
        t_eb_accountmetric.put("FMETRICDESCRIPTION", "varchar");


        Map<String, String> t_eb_dimensionrelation_e = defaultTableFieldsMap.computeIfAbsent("t_eb_dimensionrelation_e", t->new HashMap<>(16) );
        t_eb_dimensionrelation_e.put("FID", "bigint");
        t_eb_dimensionrelation_e.put("FENTRYID", "bigint");
        t_eb_dimensionrelation_e.put("FSEQ", "bigint");
        t_eb_dimensionrelation_e.put("FDIMENSION", "bigint");
        t_eb_dimensionrelation_e.put("FDIMVIEW", "bigint");
        t_eb_dimensionrelation_e.put("FDIMPROPERTY", "bigint");

        Map<String, String> t_eb_dimpropertyentry = defaultTableFieldsMap.computeIfAbsent("t_eb_dimpropertyentry", t->new HashMap<>(16) );
        t_eb_dimpropertyentry.put("FID", "bigint");
        t_eb_dimpropertyentry.put("FENTRYID", "bigint");
        t_eb_dimpropertyentry.put("FSEQ", "bigint");
        t_eb_dimpropertyentry.put("FDIMENSIONID", "bigint");

        Map<String, String> t_eb_viewentry = defaultTableFieldsMap.computeIfAbsent("t_eb_viewentry", t->new HashMap<>(16) );
        t_eb_viewentry.put("FID", "bigint");
        t_eb_viewentry.put("FENTRYID", "bigint");
        t_eb_viewentry.put("FSEQ", "bigint");
        t_eb_viewentry.put("FDIMENSIONID", "bigint");
        t_eb_viewentry.put("FVIEWID", "bigint");
        t_eb_viewentry.put("FSYNCSTATUS", "varchar");
        t_eb_viewentry.put("FSYNCDATE", "timestamp");



        Map<String, String> t_eb_memberpropertyvalue = defaultTableFieldsMap.computeIfAbsent("t_eb_memberpropertyvalue", t->new HashMap<>(16) );
        t_eb_memberpropertyvalue.put("FID", "bigint");
        t_eb_memberpropertyvalue.put("FENTRYID", "bigint");
        t_eb_memberpropertyvalue.put("FSEQ", "bigint");
        t_eb_memberpropertyvalue.put("FSYNCSTATUS", "varchar");
        t_eb_memberpropertyvalue.put("FPROPERTYVALUEID", "bigint");
        t_eb_memberpropertyvalue.put("FSYNCDATE", "timestamp");

        Map<String, String> t_eb_entitybizrecord = defaultTableFieldsMap.computeIfAbsent("t_eb_entitybizrecord", t->new HashMap<>(16) );
        t_eb_entitybizrecord.put("FID", "bigint");
        t_eb_entitybizrecord.put("FENTITYID", "bigint");
        t_eb_entitybizrecord.put("FSEQ", "bigint");
        t_eb_entitybizrecord.put("FEFFDATE", "timestamp");
        t_eb_entitybizrecord.put("FMODIFIER", "bigint");
        t_eb_entitybizrecord.put("FEXPDATE", "timestamp");
        t_eb_entitybizrecord.put("FMODIFYTIME", "timestamp");
        t_eb_entitybizrecord.put("FCHANGETYPE", "varchar");


        Map<String, String> t_eb_examine_dimgrop = defaultTableFieldsMap.computeIfAbsent("t_eb_examine_dimgrop", t->new HashMap<>(16) );
        t_eb_examine_dimgrop.put("FID", "bigint");
        t_eb_examine_dimgrop.put("FBASEDATAID", "bigint");
        t_eb_examine_dimgrop.put("FPKID", "bigint");


        Map<String, String> t_eb_offsetruleorgs = defaultTableFieldsMap.computeIfAbsent("t_eb_offsetruleorgs", t->new HashMap<>(16) );
        t_eb_offsetruleorgs.put("FID", "bigint");
        t_eb_offsetruleorgs.put("FENTRYID", "bigint");
        t_eb_offsetruleorgs.put("FSEQ", "bigint");
        t_eb_offsetruleorgs.put("FORGID", "bigint");

        // This is the only table listed without FID; its rows are described by FDETAILID, FENTRYID
        // and the two sequence columns FSEQ and FDSEQ.
        Map<String, String> t_eb_dimpropertysubentry = defaultTableFieldsMap.computeIfAbsent("t_eb_dimpropertysubentry", t->new HashMap<>(16) );
        t_eb_dimpropertysubentry.put("FDETAILID", "bigint");
        t_eb_dimpropertysubentry.put("FENTRYID", "bigint");
        t_eb_dimpropertysubentry.put("FSEQ", "bigint");
        t_eb_dimpropertysubentry.put("FCUSTOMPROPERTYID", "bigint");
        t_eb_dimpropertysubentry.put("FDSEQ", "bigint");


        Map<String, String> t_eb_templaterelation = defaultTableFieldsMap.computeIfAbsent("t_eb_templaterelation", t->new HashMap<>(16) );
        t_eb_templaterelation.put("FID", "bigint");
        t_eb_templaterelation.put("FBASEDATAID", "bigint");
        t_eb_templaterelation.put("FPKID", "bigint");


    }

    /**
     * get value by field name
     * @param curLineData
     * @param fieldName
     * @param columnNames
     * @return
     */
    public String getFieldValueFromJson(JSONObject curLineData,  String fieldName, Set<String> columnNames) {
        // Returns null both when fieldName is not among columnNames and when the row lacks that
        // key; the set lookup is case-sensitive, so callers pass the upper-case names stored in
        // TableEntity.
        String value = null;
        if(columnNames.contains(fieldName)) {
            value = curLineData.getString(fieldName);
        }
        return value;
    }

    /**
     * is model exist
     * @param modelId
     * @return
     */
    public boolean isModelExist(Long modelId) {
        // Existence check against epm_model by primary key id, without loading the record.
        QFilter filter = new QFilter("id", "=", modelId);
        return QueryServiceHelper.exists("epm_model", filter.toArray());
    }

    /**
     * is model exist.
     * @param fromModeNumber
     * @return
     */
    public Long isExistAndModelID(String fromModeNumber,String fromModelName,String reportType) {
        // Looks the model up by shownumber alone and returns its id, or 0L when none is found, so
        // callers must test for 0 rather than null.
        log.info("DatamodelCommon isExistAndModelID fromModeNumber:"+fromModeNumber);
        QFilter filter = new QFilter("shownumber", "=", fromModeNumber);
        DynamicObject dy=BusinessDataServiceHelper.loadSingle("epm_model", "id", new QFilter[]{filter});
        if(dy!=null){
            log.info("DatamodelCommon isExistAndModelID dy != null.");
            return dy.getLong("id");
        }else {
            log.info("DatamodelCommon isExistAndModelID dy == null.");
            return 0L;
        }
    }

    /**
     * is the specified sql batch?
     * @param importParam
     * @return
     */
    public boolean isSpecSqlBatch(DataModelImportParam importParam) {
        // True only when the import's SQL batch equals logBatch exactly.
        return importParam.getSqlBatch() == logBatch;
    }

    /**
     * is the break condition?
     * @param result
     * @return
     */
    public boolean isBreakImport(DataModelImportResult result,DataModelImportParam importParam) {
        // True when break-on-error is enabled and errors were found, or whenever the import only
        // validates data; for example breakImport false with errors present and onlyCheck false
        // gives false.
        return (importParam.isBreakImport() && result.isHasErrorData()) || importParam.isOnlyCheckDataValiad();
    }

    /**
     * download json
     * @param jsonData
     * @param fileName
     * @return
     */
    public String downloadJsonFile(Object jsonData, String fileName) {
        // Delegates to ImportAndExportUtil and returns whatever string it produces for the file.
        return ImportAndExportUtil.downloadJsonFile(jsonData, fileName);
    }

    /**
     * get stack trace string by throwable.
     * @param e
     * @return
     */
    public String getStackTraceStr(Throwable e) {
        // Produces the message followed by one line per stack frame, each ending in CRLF; a
        // message "x" with two frames gives three lines, and a null message is appended as "null".
        // Causes and suppressed exceptions are not included.
        StackTraceElement[] arr = e.getStackTrace();
        StringBuilder sb = new StringBuilder();
        sb.append(e.getMessage()).append("\r\n");
        for(StackTraceElement ele : arr) {
            sb.append(ele.toString()).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * download zip file
     * @param formView
     * @param jsonObjectList
     * @return
     * @throws IOException
     */
    public static String downloadZipFile(IFormView formView, List<JSONObject> jsonObjectList) throws IOException {
        // Builds the zip in memory with one entry per JSON object, named from its modelNumber plus
        // ".json", saves it to the temporary file cache under the localized file name plus ".zip",
        // and returns the URL from saveAsUrl.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(outStream);

        ByteArrayInputStream inStream;
        try {
            String fileName = ResManager.loadKDString("主子体系导入错误日志文件", "DataModelCommon_01", "epm-eb-formplugin");
            for (JSONObject jsonObject : jsonObjectList) {
                // Two objects with the same modelNumber make putNextEntry throw a ZipException for
                // a duplicate entry; a missing modelNumber yields an entry named "null.json".
                String entryFileName = jsonObject.getString("modelNumber");
                // 压缩文件夹子项
                zipOutputStream.putNextEntry(new ZipEntry(entryFileName + ".json"));
                // Removes the key from the caller's own object, so the list's objects no longer
                // hold modelNumber after the call and the JSON written contains only the remaining
                // keys.
                jsonObject.remove("modelNumber");
                // The JSON text is encoded as UTF-8 and copied into the current entry in 1024-byte
                // chunks.
                inStream = new ByteArrayInputStream(jsonObject.toString().getBytes("utf-8"));
                int len;
                byte[] buf = new byte[1024];
                //读取缓冲区数据并写入到压缩包输出流
                while ((len = inStream.read(buf)) > 0) {
                    zipOutputStream.write(buf, 0, len);
                }
                inStream.close();
            }
            // Closing the zip stream before toByteArray writes the archive's central directory;
            // reading the bytes earlier would give an incomplete archive.
            zipOutputStream.close();
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".zip",
                new ByteArrayInputStream(outStream.toByteArray()), 10_000);
        } finally {
            // Both streams are closed again on every exit path; an IOException from closing is
            // logged and not rethrown, so it cannot hide the method's result or an earlier
            // exception.
            try {
                outStream.close();
                zipOutputStream.close();
            } catch (IOException e) {
                log.error(e);
            }
        }
    }



}
