// Stand-in, not the real class: only what this project calls, with plain defaults; a type's number is its name.
package kd.epm.eb.common.enums;

import java.util.List;

public enum BillFieldTypeEmum {
    TAKEOPERATION, RUNOPERATION, RETURNOPERATION, CLEAROPERATION, WRITEOFFFIELD, CONTROLVALUE, ORG, ACCOUNT, CURRENCY, PERIOD, ASSIST, OPERATION, REGSITFIELD, WARNING, WRITEOFFS;

    public String getNumber() { // the type's number as the registrations store it (the caller's own key "CLEAROPERATION")
        return name();
    }

    public static List<String> getFieldNameByType(String type) {
        return null;
    }

    public static BillFieldTypeEmum getNameByCnName(String cnName) {
        return null;
    }

    public String getName() {
        return null;
    }

    public Object getType() {
        return null;
    }

    public static BillFieldTypeEmum getBillFieldTypeEmumByIndex(int value) {
        return null;
    }

    public Object getCnName() {
        return null;
    }

    public static String getCnNameByName(String n) {
        return null;
    }

    public static List<String> getFieldNumByType(String type) {
        return null;
    }

    public Object getIndex() {
        return null;
    }
}
