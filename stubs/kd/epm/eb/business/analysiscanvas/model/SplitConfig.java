// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

public class SplitConfig {

    public void setSplitModel(SplitModel splitModel) {
    }

    public SplitModel getSplitModel() {
        return null;
    }
}
