// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.entity;

public class AnalysisCanvasComment {

    public Object getCreatorId() {
        return null;
    }

    public String getCreateDate() {
        return null;
    }
}
