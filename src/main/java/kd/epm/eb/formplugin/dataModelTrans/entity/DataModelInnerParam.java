package kd.epm.eb.formplugin.dataModelTrans.entity;

public class DataModelInnerParam {

    public DataModelCurrentLine getCurrentLine() {
        return null;
    }

    public DataModelImportParam getImportParam() {
        return null;
    }

    public DataModelImportResult getResult() {
        return null;
    }
}
