// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.impl.model;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import kd.epm.eb.common.utils.LogStats;

public class BgControlData {

    public BgControlData() {
    }

    public BgControlData(Object object, Object bizOrgUnit, Date bizTime, Object logStats) {
    }

    public void setMultiControl(Object multiControl) {
    }

    public boolean isMultiControl() {
        return false;
    }

    public void setBizModels(Collection models) {
    }

    public Map<Long, kd.epm.eb.common.model.BizModel> getBizModels() {
        return null;
    }

    public LogStats getStats() {
        return null;
    }
}
