package kd.epm.eb.formplugin.dataModelTrans.entity;

public class DataModelInnerParam {

    private DataModelCurrentLine currentLine;

    private DataModelImportParam importParam;

    private DataModelImportResult result;

    public DataModelCurrentLine getCurrentLine() {
        return currentLine;
    }

    public DataModelImportParam getImportParam() {
        return importParam;
    }

    public DataModelImportResult getResult() {
        return result;
    }
}
