package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.formplugin.dataset.DataSetListPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

public class MemberCustomPropertyAction {

    public MemberCustomPropertyAction() {
    }

    public MemberCustomPropertyAction(Object view, BaseDimensionManager baseDimensionManager, Object model, Object pageCache, Object dimInfo) {
    }

    public MemberCustomPropertyAction(Object view, DataSetListPlugin dataSetListPlugin, Object model, Object pageCache, Object dimInfo) {
    }
}
