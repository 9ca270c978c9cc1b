package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

public class MemberAddPeriodAction {

    public MemberAddPeriodAction() {
    }

    public MemberAddPeriodAction(Object view, BaseDimensionManager baseDimensionManager, Object model, Object pageCache, Object dimInfo) {
    }
}
