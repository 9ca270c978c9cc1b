package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelImportUtil;

/**
 * Records the data of a model file that the import leaves out (rows the file marks as invalid, and
 * references to them) in the import result, as tips of the import.
 */
public class DMDataCheckFile {

    private static final DMDataCheckFile INSTANCE = new DMDataCheckFile();

    public static DMDataCheckFile getInstance() {
        return INSTANCE;
    }

    /**
     * A field of the current row refers to a row of {@code tableName} that is not imported: a row that the target table
     * already holds (not one the file marks as invalid) keeps its id, as a sub-model's member that a sync puts a member
     * under; any other reference is recorded and cleared (0).
     */
    public Long logValiadData(Long refId, String tableName, String tableName2, String fieldName, DataModelInnerParam innerParam, DataModelGlobalParam globlaParams, boolean flag) {
        // The checks run cheapest first, so neither database call runs for a null id, a missing
        // table name or a row the file marks as rubbish. The existence query runs only when the
        // table has an "fid" column. If any check fails, the reference is recorded and cleared.
        if (refId != null && tableName != null && !DataModelImportUtil.isRubishData(tableName, refId, globlaParams)
                && DB.getColumnNames(null, tableName).contains("fid")
                && DB.query(DBRoute.of("epm"), "select fid from " + tableName + " where fid = ?", new Object[] {refId}, java.sql.ResultSet::next)) {
            return refId;
        }
        // Without a result nothing is recorded, but the reference is still cleared.
        if (innerParam.getResult() != null) {
            innerParam.getResult().setHasErrorData(true);
            // The message reads table2.field, then the id, then the referred table; a null id
            // prints as "null".
            innerParam.getResult().getTipInfos().add(ResManager.loadResFormat("%1.%2 引用的数据 %3 (%4) 无效，未导入。", "DMDataCheckFile_0",
                    "epm-eb-formplugin", tableName2, fieldName, String.valueOf(refId), tableName));
        }
        // The method returns 0, not null, so the caller writes an explicit zero into the field.
        return 0L;
    }

    /** The number (in the file) of the main-table row that the current row belongs to, else its main table. */
    public String getMainTableNumber(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        DataModelCurrentLine line = innerParam.getCurrentLine();
        // The main-table id is read from the current line, under the FID column name of the main
        // table.
        String fid = DataModelCommon.getInstance().getFieldValueFromJson(line.getLineJsonObj(),
                DataModelTransEnum.getFIDName(line.getMainTableName()), line.getTableEntity().getColumns());
        JSONObject formData = innerParam.getImportParam().getJsonAllObject() == null ? null
                : innerParam.getImportParam().getJsonAllObject().getJSONObject(line.getFormID());
        JSONArray mainRows = formData == null ? null : formData.getJSONArray(line.getMainTableName());
        // If there is no file, no form data, no rows or no id, the main table name is returned
        // instead.
        if (mainRows != null && fid != null) {
            for (Object row : mainRows) {
                // The first row with an equal FID and a non-null FNUMBER wins. Rows with a null
                // FID never match, and every element must be a JSONObject.
                if (fid.equals(((JSONObject) row).getString("FID")) && ((JSONObject) row).getString("FNUMBER") != null) {
                    return ((JSONObject) row).getString("FNUMBER");
                }
            }
        }
        return line.getMainTableName();
    }

    public void doDelErrMainTableDatas(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }

    public void checkJsonDataIsValid(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }

    /** The current row is invalid data and is not imported: it is recorded. */
    public void logValiadData(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        // Nothing is recorded when there is no result or no current line.
        if (innerParam.getResult() != null && innerParam.getCurrentLine() != null) {
            innerParam.getResult().setHasErrorData(true);
            innerParam.getResult().getTipInfos().add(ResManager.loadResFormat("%1 的数据 %2 无效，未导入。", "DMDataCheckFile_1", "epm-eb-formplugin",
                    innerParam.getCurrentLine().getTableName(), String.valueOf(innerParam.getCurrentLine().getLineJsonObj())));
        }
    }
}
