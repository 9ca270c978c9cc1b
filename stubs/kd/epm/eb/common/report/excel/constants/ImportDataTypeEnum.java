// Stand-in, not the real class: only what this project calls; the code is the position from 0 as text (stand-in value),
// getEnumByCode finds its constant, the description is the constant's name.
package kd.epm.eb.common.report.excel.constants;

public enum ImportDataTypeEnum {
    value_cover_import, empty_cover_import;

    public Object getCode() {
        return String.valueOf(ordinal());
    }

    public static ImportDataTypeEnum getEnumByCode(String code) {
        for (ImportDataTypeEnum e : values()) {
            if (e.getCode().equals(code)) {
                return e;
            }
        }
        return null;
    }

    public String getDesc() {
        return name();
    }
}
