// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.forecast.model;

import java.util.List;

public class PredModel {

    public Object getDimHash() {
        return null;
    }

    public Object getName() {
        return null;
    }

    public Object getDataUnit() {
        return null;
    }

    public Object getStatus() {
        return null;
    }

    public Object getSampleIndexList() {
        return null;
    }

    public Object getPeriodType() {
        return null;
    }

    public Object getPredIndexList() {
        return null;
    }

    public List getCorrList() {
        return null;
    }

    public Object getR2() {
        return null;
    }
}
