package kd.epm.eb.formplugin.analysiscanvas.constant;

/**
 * Kinds of message the canvas plug-in sends to its custom control.
 */
public enum PropsDataType {
    DATA_INIT,
    DATA_UPDATE,
    DATA_REMOVE,
    DATA_RELOAD,
    DATA_SPLIT,
    PAGE_CONFIG,
    EVENT
}
