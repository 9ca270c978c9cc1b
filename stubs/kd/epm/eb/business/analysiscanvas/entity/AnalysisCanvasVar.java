// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.entity;

public class AnalysisCanvasVar {

    public Object getDimension() {
        return null;
    }

    public Object getVariable() {
        return null;
    }

    public Object getVariableJson() {
        return null;
    }
}
