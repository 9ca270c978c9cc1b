// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

import java.util.Map;
import kd.epm.eb.common.applybill.MemberShowType;

public class ExecuteAnalyseShowSetting {

    public Map<String, String> getHideDimToMemNumMap() {
        return null;
    }

    public Object getMetricScale() {
        return null;
    }

    public Object isShowSqe() {
        return null;
    }

    public MemberShowType getMemberShowType() {
        return null;
    }

    public boolean isShowEmptyRow() {
        return false;
    }

    public kd.epm.eb.common.analysereport.constants.UnitEnum getUnit() {
        return null;
    }
}
