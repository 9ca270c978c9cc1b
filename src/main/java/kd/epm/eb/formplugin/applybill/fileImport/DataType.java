package kd.epm.eb.formplugin.applybill.fileImport;

public enum DataType {
    DETAIL, NOT_DETAIL, ROOT;

    public static Object COLLECT_DETAIL;
}
