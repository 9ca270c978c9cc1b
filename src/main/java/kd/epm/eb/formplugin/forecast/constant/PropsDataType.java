package kd.epm.eb.formplugin.forecast.constant;

public class PropsDataType {

    public static Object DATA_INIT;

    public static Object DATA_UPDATE_ROW;

    public static Object PREV_RESULT;

    public static Object ADD_ANNOTATION;

    public static Object DEL_ANNOTATION;

    public static Object DEL_DATA;

    public static Object EXPORT_DATA;

    public static Object UPDATE_ROW_ANNOTATION;

    public static Object DATA_CELL_CLICK;

    public static Object DATA_BP_START;

    public static Object DATA_BP_END;

    public static Object DATA_FACTOR;

    public static Object LOADING_CLEAN;

    public static Object DOING_PREDICT;

    public static Object REFRESH_CHART;

    public static Object RECORD_INFO;

    public static Object PREDICT_RESULT;

    public static Object DIFF_DATA;
}
