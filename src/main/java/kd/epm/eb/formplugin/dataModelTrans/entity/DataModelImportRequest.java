/*
 * Carries what a caller asks to import: file urls, the import and model types, source and target
 * model ids, a datasource, option flags, maps of model numbers to reset, temporary file names and
 * the id of the transport log. It only stores values. Unlike the export request, it builds no
 * per-model params itself, and every setter stores the caller's object as is.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.List;
import java.util.Map;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;

public class DataModelImportRequest implements java.io.Serializable {

    /**
     * Raw list with no element type. It starts empty, and setUrls can replace it with any list,
     * null included.
     */
    private List urls = new java.util.ArrayList<>();

    private String importType;

    private Long fromModelId;

    private Long toModelId;

    /**
     * Primitive, so an unset datasource reads as 0 rather than null, unlike the Long in
     * DataModelImportParam.
     */
    private long datasourceId;

    private String fileUrl;

    private boolean exist;

    private String fileName;

    private boolean breakImport;

    /**
     * Boxed, so it stays null until set. isSkipErrData returns it unchanged, and using a null
     * result as a plain boolean throws NullPointerException.
     */
    private Boolean skipErrData;

    /**
     * Stays 0 until set; no range is enforced here.
     */
    private int sqlBatch;

    /**
     * Boxed like skipErrData: isUseSync can return null, and callers need a null check before
     * unboxing it.
     */
    private Boolean useSync;

    /**
     * Starts empty. The setter stores the caller's list itself, so a null or shared list passes
     * straight through to getTempFileNames.
     */
    private List<String> tempFileNames = new java.util.ArrayList<>();

    /**
     * Both number maps start empty. Their setters store the caller's map itself, and the getters
     * hand back that same map for callers to read or change.
     */
    private Map<String, String> modelNumberResetMap = new java.util.HashMap<>();

    private Map<String, String> beforeAfterResetNumberMap = new java.util.HashMap<>();

    private ImportModelTypeEnum importModelTypeEnum;

    private Long transportLogId;

    public DataModelImportRequest() {
    }

    public void setUrls(List urls) {
        this.urls = urls;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public void setFromModelId(Long fromModelId) {
        this.fromModelId = fromModelId;
    }

    public void setToModelId(Long toModelId) {
        this.toModelId = toModelId;
    }

    public void setDatasourceId(long datasourceId) {
        this.datasourceId = datasourceId;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setExist(boolean isExist) {
        this.exist = isExist;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setBreakImport(boolean breakImport) {
        this.breakImport = breakImport;
    }

    public void setSkipErrData(Boolean skipErrData) {
        this.skipErrData = skipErrData;
    }

    public void setSqlBatch(int sqlBatch) {
        this.sqlBatch = sqlBatch;
    }

    public void setUseSync(Boolean useSync) {
        this.useSync = useSync;
    }

    public void setTempFileNames(List<String> tempFileNames) {
        this.tempFileNames = tempFileNames;
    }

    public void setModelNumberResetMap(Map<String, String> modelNumberResetMap) {
        this.modelNumberResetMap = modelNumberResetMap;
    }

    public void setBeforeAfterResetNumberMap(Map<String, String> beforeAfterNumberMap) {
        this.beforeAfterResetNumberMap = beforeAfterNumberMap;
    }

    public void setImportModelTypeEnum(ImportModelTypeEnum importModelTypeEnum) {
        this.importModelTypeEnum = importModelTypeEnum;
    }

    public void setTransportLogId(Long transportLogId) {
        this.transportLogId = transportLogId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public Long getFromModelId() {
        return fromModelId;
    }

    public Long getToModelId() {
        return toModelId;
    }

    public boolean isExist() {
        return exist;
    }

    public String getImportType() {
        return importType;
    }

    public ImportModelTypeEnum getImportModelTypeEnum() {
        return importModelTypeEnum;
    }

    public long getDatasourceId() {
        return datasourceId;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isBreakImport() {
        return breakImport;
    }

    public Boolean isSkipErrData() {
        return skipErrData;
    }

    public int getSqlBatch() {
        return sqlBatch;
    }

    public Boolean isUseSync() {
        return useSync;
    }

    public Long getTransportLogId() {
        return transportLogId;
    }

    public List<String> getTempFileNames() {
        return tempFileNames;
    }

    public Map<String, String> getModelNumberResetMap() {
        return modelNumberResetMap;
    }

    public Map<String, String> getBeforeAfterResetNumberMap() {
        return beforeAfterResetNumberMap;
    }
}
