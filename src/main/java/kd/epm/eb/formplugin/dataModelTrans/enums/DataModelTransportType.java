/*
 * Names the two directions of a model transport, each with a lowercase code string.
 */
package kd.epm.eb.formplugin.dataModelTrans.enums;

public enum DataModelTransportType {
    IMPORT("import"),
    EXPORT("export");

    private final String code;

    DataModelTransportType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
