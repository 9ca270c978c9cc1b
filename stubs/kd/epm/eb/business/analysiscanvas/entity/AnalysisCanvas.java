// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.entity;

public class AnalysisCanvas {

    public Long getId() {
        return null;
    }

    public String getStatus() {
        return null;
    }

    public String getItem() {
        return null;
    }

    public String getPage() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getShare() {
        return null;
    }
}
