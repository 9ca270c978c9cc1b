package kd.epm.eb.formplugin.analysiscanvas.constant;

public enum AnalysisCanvasType {
    RECEIVE, ALL, SHARE, CREATE, C_PRIVATE, C_SHARE, PRIVATE, P_PRIVATE, P_SHARE;

    public String getValue() {
        return null;
    }

    public Object getName() {
        return null;
    }

    public static AnalysisCanvasType getEnumByValue(String nodeId) {
        return null;
    }
}
