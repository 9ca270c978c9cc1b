package kd.epm.eb.formplugin.analysiscanvas.constant;

public enum PropsDataType {
    DATA_INIT;

    public static Object DATA_UPDATE;

    public static Object DATA_RELOAD;
}
