// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.entity;

public class AnalysisCanvas {

    public Long getId() {
        return null;
    }

    public String getStatus() {
        return null;
    }

    public Object getItem() {
        return null;
    }

    public Object getPage() {
        return null;
    }

    public Object getName() {
        return null;
    }

    public Object getShare() {
        return null;
    }
}
