// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity;

public enum GlBizFieldType {
    ORG, ACCOUNT, PERIOD, DIMENSION;

    public String getNumber() {
        return null;
    }

    public static String getEntityTextByType(GlBizFieldType value) {
        return null;
    }

    public static GlBizFieldType getTypeByNumber(String fieldType) {
        return null;
    }

    public String getFieldFormKey() {
        return null;
    }

    public static GlBizFieldType getTypeByFieldKey(String fieldVal) {
        return null;
    }

    public Object getFieldKey() {
        return null;
    }

    public static String getObjNameByType(GlBizFieldType fieldType) {
        return null;
    }
}
