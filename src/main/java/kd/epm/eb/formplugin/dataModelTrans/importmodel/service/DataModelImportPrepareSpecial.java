/*
 * Singleton helpers for the composite unique keys that identify imported rows. A key is the row's
 * number followed by comma-joined values of the unique fields that DataModelTransEnum configures
 * for the row's table. getUniqueFieldsKeyByJson builds such keys from JSON rows, and getJsonId
 * builds one from a database Row and looks up its id. getNumberSet recovers the leading numbers
 * from built keys, and putSubTableRelate records id mappings for configured sub-table fields.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;

import org.apache.commons.lang3.StringUtils;

/**
 * 迁移准备数据 -> 特殊字段的处理
 */
public class DataModelImportPrepareSpecial {
    private static class InnerClass {
        /**
         * The holder class creates the instance on the first getInstance call, and JVM class
         * initialization guards that creation across threads.
         */
        private static DataModelImportPrepareSpecial instance = new DataModelImportPrepareSpecial();
    }

    public static DataModelImportPrepareSpecial getInstance() {
        return InnerClass.instance;
    }

    private DataModelImportPrepareSpecial() {}

    /**
     * 得到number集合 - 非unique的字段
     */
    public Set<String> getNumberSet(Map<String, Long> numberValueMap) {
        // Keeps only the text before the first comma of each key, so "A01,5,X" gives "A01";
        // repeated numbers collapse into one entry.
        Set<String> returns = new HashSet<>(numberValueMap.size());
        for (Map.Entry<String, Long> numberValue : numberValueMap.entrySet()) {
            String[] numberArr = numberValue.getKey().split(",");
            returns.add(numberArr[0]);
        }
        return returns;
    }

    /**
     * 根据拼装成完成的唯一约束返回
     * 			透视维度：number,integerfield,number,textfield
     * 			业务规则：number,field1,field2,field3
     * 			EB模型：number
     *
     * 通用唯一性字段(默认为number - 非唯一字段拼装模式)拼装
     */
    public String getUniqueFieldsKeyByJson(DataModelGlobalParam globlaParams, String numberValue, TableEntity tableEntity, JSONObject curLineData) {
        String tableName = tableEntity.getTableName();
        Set<String> columns = tableEntity.getColumns();
        // 默认.
        DataModelTransEnum enumObj = DataModelTransEnum.getEnumByTableName(tableName);
        String uniqueFields = enumObj.getUniqueFields();
        // The per-table FID set is created on first use and stored in the shared global
        // parameters, so every row of the table adds to the same set.
        Set<Long> rubishDatas = globlaParams.getRubishDatas().computeIfAbsent(tableName , k -> new HashSet<>(16));
        // 默认返回number
        if (StringUtils.isEmpty(uniqueFields)) { return numberValue; }

        // 拼装唯一性字段
        String[] fields = uniqueFields.split(",");
        // Starting from the number, each field adds ",value"; for example, number "A01" with
        // fields resolving to "5" and "X" gives "A01,5,X".
        String fieldKey = numberValue;
        for (String field : fields) {
            String fieldValue = DataModelCommon.getInstance().getFieldValueFromJson(curLineData, field, columns);
            String uniqueStr = DataModelConfig.getInstance().getUniqueFieldKeyNumber(globlaParams ,fieldValue, field, false);
            // A field that resolves to empty still adds an empty segment, and the row's FID is
            // recorded in rubishDatas.
            fieldKey = StringUtils.join(fieldKey, "," , uniqueStr);
            // 如果查出来number为空，记录当前行的FID
            if(StringUtils.isEmpty(uniqueStr))
                rubishDatas.add(IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FID", columns)));
        }
        return fieldKey;
    }

    /**
     * 另外案例 - 唯一性字段逻辑封装摘除
     */
    public Long getJsonId(DataModelGlobalParam globlaParams ,Row dataRow, Map<String, Long> uniqueFieldsMap, String tableName, String number) {
        // 默认.
        DataModelTransEnum enumObj = DataModelTransEnum.getEnumByTableName(tableName);
        // With no unique fields configured, the lookup uses the number alone.
        String uniqueFields = enumObj.getUniqueFields();
        // 默认返回number
        String fieldKey = number;
        if (!StringUtils.isEmpty(uniqueFields)) {

            // 拼装唯一性字段
            String[] fields = uniqueFields.split(",");
            for (String field : fields) {
                // Field values are read from the Row as longs and resolved with the flag set to
                // true, and the key is built in the same comma-joined form.
                fieldKey = StringUtils.join(fieldKey, "," , DataModelConfig.getInstance().getUniqueFieldKeyNumber(globlaParams , dataRow.getLong(field), field, true));
            }
        }
        // Returns null when no key in the map matches.
        return uniqueFieldsMap.get(fieldKey);
    }

    public void putSubTableRelate(Map<String, String> subTableRelateTables, DataModelCurrentLine currentLine, Map<String, Map<Long, Long>> needUpdateNumberMap) {
        // The map value is a String, so contains is a substring match on the configured field
        // text, not an exact field-name match.
        if (subTableRelateTables.containsKey(currentLine.getTableName())
                && subTableRelateTables.get(currentLine.getTableName()).contains(currentLine.getFieldName())) {
            Map<Long, Long> nameMap = needUpdateNumberMap.get(currentLine.getTableName());
            // The per-table id map is created the first time one of the table's lines matches.
            if (null == nameMap) {
                nameMap = new HashMap<>(16);
                needUpdateNumberMap.put(currentLine.getTableName(), nameMap);
            }
            // The key is the line's JSON value in the column named by the table's configured
            // field, and the value is the current line's value as a Long; a later line with the
            // same key overwrites it.
            nameMap.put(currentLine.getLineJsonObj().getLong(subTableRelateTables.get(currentLine.getTableName())), IDUtils.toLong(currentLine.getValue()));
        }
    }
}
