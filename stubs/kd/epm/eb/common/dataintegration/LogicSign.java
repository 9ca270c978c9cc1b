// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dataintegration;

import kd.epm.eb.common.enums.adminmode.PlanStatusEnum;

public class LogicSign {

    public static PlanStatusEnum getEnum(String connectSign) {
        return null;
    }
}
