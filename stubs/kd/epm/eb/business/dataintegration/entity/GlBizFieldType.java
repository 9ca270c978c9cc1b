// Stand-in, not the real class: only what this project calls; the number and the entity text are the constant's name,
// getTypeByNumber finds its constant; the field keys and object names are plain defaults.
package kd.epm.eb.business.dataintegration.entity;

public enum GlBizFieldType {
    ORG, ACCOUNT, PERIOD, DIMENSION;

    public String getNumber() {
        return name();
    }

    public static String getEntityTextByType(GlBizFieldType value) {
        return value == null ? null : value.name();
    }

    public static GlBizFieldType getTypeByNumber(String fieldType) {
        for (GlBizFieldType e : values()) {
            if (e.getNumber().equals(fieldType)) {
                return e;
            }
        }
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
