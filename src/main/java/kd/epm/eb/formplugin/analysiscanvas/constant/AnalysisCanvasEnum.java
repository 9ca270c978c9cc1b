package kd.epm.eb.formplugin.analysiscanvas.constant;

public enum AnalysisCanvasEnum {
    split, slider, report, chart, leftChart, rightChart, map;

    public Object getDimView() {
        return null;
    }

    public Object getDimSelect() {
        return null;
    }

    public Object getPostfix() {
        return null;
    }

    public Object getEntity() {
        return null;
    }

    public Object getDimName() {
        return null;
    }

    public Object getDimNumber() {
        return null;
    }

    public CharSequence getDimMultiple() {
        return null;
    }

    public Object getDimMember() {
        return null;
    }

    public Object getBridge() {
        return null;
    }

    public Object getItem() {
        return null;
    }
}
