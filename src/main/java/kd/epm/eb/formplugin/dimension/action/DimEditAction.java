package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

public class DimEditAction {

    public DimEditAction() {
    }

    public DimEditAction(Object view, BaseDimensionManager baseDimensionManager, Object model, Object pageCache, Object dimInfo) {
    }
}
