package kd.epm.eb.formplugin.forecast.constant;

/**
 * Kinds of message sent to the forecast (and examine) custom control.
 */
public enum PropsDataType {
    DATA_INIT,
    DATA_UPDATE_ROW,
    DATA_SWITCH,
    CLOSE_FLOATING,
    PREV_RESULT,
    ADD_ANNOTATION,
    DEL_ANNOTATION,
    DEL_DATA,
    EXPORT_DATA,
    UPDATE_ROW_ANNOTATION,
    DATA_CELL_CLICK,
    DATA_BP_START,
    DATA_BP_END,
    DATA_FACTOR,
    LOADING_CLEAN,
    DOING_PREDICT,
    REFRESH_CHART,
    RECORD_INFO,
    PREDICT_RESULT,
    DIFF_DATA
}
