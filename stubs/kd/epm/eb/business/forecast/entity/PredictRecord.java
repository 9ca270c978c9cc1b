// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.forecast.entity;

public class PredictRecord {

    public long getModel() {
        return 0L;
    }

    public long getDataset() {
        return 0L;
    }

    public Long getCanvasId() {
        return null;
    }

    public Long getSandboxId() {
        return null;
    }

    public Object getSchemeId() {
        return null;
    }

    public Object getProcessId() {
        return null;
    }
}
