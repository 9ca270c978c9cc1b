// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.forecast.model;

import java.util.List;

public class PredModel {

    public Object getDimHash() {
        return null;
    }

    public String getName() {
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

    public Integer getPeriodType() {
        return null;
    }

    public Object getPredIndexList() {
        return null;
    }

    public java.util.List<com.alibaba.fastjson.JSONObject> getCorrList() {
        return null;
    }

    public String getR2() {
        return null;
    }
}
