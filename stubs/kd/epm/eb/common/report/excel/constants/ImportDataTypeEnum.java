// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.report.excel.constants;

public enum ImportDataTypeEnum {
    value_cover_import, empty_cover_import;

    public Object getCode() {
        return null;
    }

    public static ImportDataTypeEnum getEnumByCode(String string) {
        return null;
    }

    public String getDesc() {
        return null;
    }
}
