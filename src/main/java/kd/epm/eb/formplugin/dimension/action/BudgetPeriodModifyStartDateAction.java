package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

public class BudgetPeriodModifyStartDateAction {

    public BudgetPeriodModifyStartDateAction() {
    }

    public BudgetPeriodModifyStartDateAction(Object view, BaseDimensionManager baseDimensionManager, Object model, Object pageCache, Object dimInfo) {
    }
}
