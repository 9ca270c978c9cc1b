/*
 * Holds the settings for importing one model file into a target model: where the content comes
 * from (a parsed JSON object, or a file url and name), the source and target model ids, whether
 * the target already exists, and option flags. DataModelImportCheck accepts it only with a nonzero
 * target id and some content. DataModelImportDetail then reads it to load the file and map the
 * model ids. Values are stored as given, with no checks of their own.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import com.alibaba.fastjson.JSONObject;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubLoadModelJsonParam;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;

public class DataModelImportParam implements java.io.Serializable {

    private String importType;

    /**
     * Must be non-null and nonzero for DataModelImportCheck to let the import start.
     */
    private Long toModelID;

    private ImportModelTypeEnum importModelTypeEnum;

    /**
     * False means the target model is new. In that case DataModelImportDetail maps fromModelID to
     * toModelID in the model table's id map, so imported rows point at the target model.
     */
    private boolean exist;

    private String fileName;

    private boolean useSync;

    /**
     * The model id as it appears in the file; it is used only with exist false and a non-null
     * value.
     */
    private Long fromModelID;

    private boolean onlyCheckDataValiad;

    private String fileUrl;

    /**
     * Either this object or a non-empty fileUrl is enough content for DataModelImportCheck; with
     * both missing the import is refused.
     */
    private JSONObject jsonAllObject;

    /**
     * A plain int that stays 0 until set; nothing here checks its range.
     */
    private int sqlBatch;

    private boolean breakImport;

    /**
     * Created with the instance and has no setter, so it is never null.
     */
    private MainSubLoadModelJsonParam mainSubImportParam = new MainSubLoadModelJsonParam();

    private Long datasourceId;

    private String toModelNumber;

    private boolean skipErrData;

    public DataModelImportParam() {
    }

    /**
     * Sets only the three given values. Ids stay null, the other flags false and the batch size 0
     * until their setters are called.
     */
    public DataModelImportParam(boolean exist, String importType, ImportModelTypeEnum importModelTypeEnum) {
        this.exist = exist;
        this.importType = importType;
        this.importModelTypeEnum = importModelTypeEnum;
    }

    public String getImportType() {
        return importType;
    }

    public Long getToModelID() {
        return toModelID;
    }

    public ImportModelTypeEnum getImportModelTypeEnum() {
        return importModelTypeEnum;
    }

    public boolean isExist() {
        return exist;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isUseSync() {
        return useSync;
    }

    public Long getFromModelID() {
        return fromModelID;
    }

    public boolean isOnlyCheckDataValiad() {
        return onlyCheckDataValiad;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public JSONObject getJsonAllObject() {
        return jsonAllObject;
    }

    public int getSqlBatch() {
        return sqlBatch;
    }

    public boolean isBreakImport() {
        return breakImport;
    }

    public void setOnlyCheckDataValiad(boolean onlyCheckDataValiad) {
        this.onlyCheckDataValiad = onlyCheckDataValiad;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public MainSubLoadModelJsonParam getMainSubImportParam() {
        return mainSubImportParam;
    }

    public Long getDatasourceId() {
        return datasourceId;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setFromModelID(Long fromModelID) {
        this.fromModelID = fromModelID;
    }

    public void setToModelID(Long toModelID) {
        this.toModelID = toModelID;
    }

    public String getToModelNumber() {
        return toModelNumber;
    }

    public void setDatasourceId(Long datasourceId) {
        this.datasourceId = datasourceId;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    public void setBreakImport(boolean breakImport) {
        this.breakImport = breakImport;
    }

    public void setSkipErrData(boolean skipErrData) {
        this.skipErrData = skipErrData;
    }

    public void setSqlBatch(int sqlBatch) {
        this.sqlBatch = sqlBatch;
    }

    public void setUseSync(boolean useSync) {
        this.useSync = useSync;
    }

    public void setJsonAllObject(JSONObject jsonAllObject) {
        this.jsonAllObject = jsonAllObject;
    }

    public void setToModelNumber(String resetNumber) {
        this.toModelNumber = resetNumber;
    }
}
