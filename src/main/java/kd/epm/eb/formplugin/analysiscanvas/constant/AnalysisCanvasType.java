/*
 * Maps each canvas list tree node id to a constant and loads its display text from the resource
 * bundle, with the Chinese label as the default text.
 */
package kd.epm.eb.formplugin.analysiscanvas.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * Nodes of the canvas list trees: the value is the tree node id.
 */
public enum AnalysisCanvasType {
    ALL("all", "全部"),
    CREATE("create", "我创建的"),
    C_PRIVATE("c_private", "私有"),
    C_SHARE("c_share", "共享"),
    PRIVATE("private", "其他"),
    P_PRIVATE("p_private", "分享给我"),
    P_SHARE("p_share", "共享"),
    RECEIVE("receive", "我收到的"),
    SHARE("share", "我分享的");

    private final String value;
    private final String name;

    AnalysisCanvasType(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The resource key is built from the ordinal, so reordering or inserting constants changes
        // which text each key loads.
        return ResManager.loadKDString(name, "AnalysisCanvasType_" + ordinal(), "epm-eb-formplugin");
    }

    public static AnalysisCanvasType getEnumByValue(String nodeId) {
        for (AnalysisCanvasType type : values()) {
            // A null or unknown node id matches no constant, so the method returns null.
            if (type.value.equals(nodeId)) {
                return type;
            }
        }
        return null;
    }
}
