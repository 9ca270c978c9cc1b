// Stand-in, not the real class: only what this project calls; the default show setting: member names, empty rows
// hidden, the unit 10^0, scale 2, no sequence, no hidden dimension.
package kd.epm.eb.common.execanalyse;

import java.util.Map;
import kd.epm.eb.common.applybill.MemberShowType;

public class ExecuteAnalyseShowSetting {

    public Map<String, String> getHideDimToMemNumMap() {
        return new java.util.HashMap<>();
    }

    public Object getMetricScale() {
        return 2;
    }

    public Object isShowSqe() {
        return false;
    }

    public MemberShowType getMemberShowType() {
        return MemberShowType.NAME;
    }

    public boolean isShowEmptyRow() {
        return false;
    }

    public kd.epm.eb.common.analysereport.constants.UnitEnum getUnit() {
        return kd.epm.eb.common.analysereport.constants.UnitEnum.getUnitEnumByUnit(0);
    }
}
