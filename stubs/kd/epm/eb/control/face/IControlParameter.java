// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.face;

import java.util.List;
import java.util.Map;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.CalcObjectParameter;

public interface IControlParameter {

    default void setCalcParameter(CalcMemberParameter calcMemberParameter) {
    }

    default void setCalcParameter(CalcObjectParameter calcObjectParameter) {
    }

    default void setHasShareQuery(boolean hasShareQuery) {
    }

    default Object getEntityNumber() {
        return null;
    }

    default kd.epm.eb.control.utils.BgControlBizUtils getBizUtils() {
        return null;
    }

    default IControlManager getControlManager() {
        return null;
    }

    default Object getBizObj() {
        return null;
    }

    default List<Map<String, Object>> getBizObjMaps() {
        return null;
    }
}
