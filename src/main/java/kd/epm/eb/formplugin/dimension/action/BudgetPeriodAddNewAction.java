package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

public class BudgetPeriodAddNewAction {

    public BudgetPeriodAddNewAction() {
    }

    public BudgetPeriodAddNewAction(Object view, BaseDimensionManager baseDimensionManager, Object model, Object pageCache, Object dimInfo) {
    }
}
