package kd.epm.eb.formplugin.dataModelTrans.enums;

public enum DataModelTransportType {
    IMPORT, EXPORT;

    public Object getCode() {
        return null;
    }
}
