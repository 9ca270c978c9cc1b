package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

public class BailOrgAction {

    public BailOrgAction() {
    }

    public BailOrgAction(Object view, BaseDimensionManager baseDimensionManager, Object model, Object pageCache, Object dimInfo) {
    }
}
