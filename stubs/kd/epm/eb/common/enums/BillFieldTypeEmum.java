// Stand-in, not the real class: only what this project calls, with plain defaults; a type's number is its name (also
// its name and Chinese name: no texts here), its index its position from 1, its type "operation" for the operations
// (…OPERATION), else "field"; getFieldNameByType: the names of that type's types;
// getNameByCnName/getCnNameByName look a type up by its Chinese name/name.
package kd.epm.eb.common.enums;

import java.util.List;

public enum BillFieldTypeEmum {
    TAKEOPERATION, RUNOPERATION, RETURNOPERATION, CLEAROPERATION, WRITEOFFFIELD, CONTROLVALUE, ORG, ACCOUNT, CURRENCY, PERIOD, ASSIST, OPERATION, REGSITFIELD, WARNING, WRITEOFFS;

    public String getNumber() { // the type's number as the registrations store it (the caller's own key "CLEAROPERATION")
        return name();
    }

    public static List<String> getFieldNameByType(String type) {
        return java.util.Arrays.stream(values()).filter(v -> v.getType().equals(type)).map(BillFieldTypeEmum::getName).collect(java.util.stream.Collectors.toList());
    }

    public static BillFieldTypeEmum getNameByCnName(String cnName) {
        return java.util.Arrays.stream(values()).filter(v -> v.getCnName().equals(cnName)).findFirst().orElse(null);
    }

    public String getName() {
        return name();
    }

    public Object getType() {
        return name().endsWith("OPERATION") ? "operation" : "field";
    }

    public static BillFieldTypeEmum getBillFieldTypeEmumByIndex(int value) {
        return value < 1 || value > values().length ? null : values()[value - 1];
    }

    public Object getCnName() {
        return name();
    }

    public static String getCnNameByName(String n) {
        return java.util.Arrays.stream(values()).filter(v -> v.getName().equals(n)).map(v -> String.valueOf(v.getCnName())).findFirst().orElse(null);
    }

    public static List<String> getFieldNumByType(String type) {
        return null;
    }

    public Object getIndex() {
        return ordinal() + 1;
    }
}
