package kd.epm.eb.formplugin.dataModelTrans.enums;

public enum ImportModelTypeEnum {
    MAINSUB, DEFAULT;

    public Object getCode() {
        return null;
    }
}
