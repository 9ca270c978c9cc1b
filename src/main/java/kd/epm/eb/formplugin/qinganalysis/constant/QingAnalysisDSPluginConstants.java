package kd.epm.eb.formplugin.qinganalysis.constant;

public enum QingAnalysisDSPluginConstants {
    DEFAULT_TEXT_FIELDS, DEFAULT_VALUE_FIELDS, DEFAULT_MEMBER;

    public static boolean isCustomItem(String propName) {
        return false;
    }

    public static boolean isUserDefineDimension(String dimNumber) {
        return false;
    }

    public static Object createDtoKey() {
        return null;
    }

    public static boolean isCustomItemHideField(Object panel) {
        return false;
    }

    public static boolean isCustomItemTextField(Object panel) {
        return false;
    }

    public static boolean isCustomItemConfigField(String ctrlKey) {
        return false;
    }

    public static boolean isCustomItemValueField(Object panel) {
        return false;
    }

    public static boolean canMove2TextPanel(String dimNumber) {
        return false;
    }

    public boolean contains(String dimNumber) {
        return false;
    }

    public boolean containsKey(String dimNumber) {
        return false;
    }

    public String get(String dimNumber) {
        return null;
    }
}
