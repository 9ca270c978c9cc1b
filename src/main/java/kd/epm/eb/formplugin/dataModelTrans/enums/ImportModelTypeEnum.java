/*
 * Tells a main/sub model import (code "1") from a default one (code "0").
 */
package kd.epm.eb.formplugin.dataModelTrans.enums;

public enum ImportModelTypeEnum {
    MAINSUB("1"),
    DEFAULT("0");

    private final String code;

    ImportModelTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
