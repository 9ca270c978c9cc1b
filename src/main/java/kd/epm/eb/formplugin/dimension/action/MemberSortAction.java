package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.formplugin.dataset.DataSetListPlugin;

public class MemberSortAction {

    public MemberSortAction() {
    }

    public MemberSortAction(Object view, DataSetListPlugin dataSetListPlugin, Object model, Object pageCache, Object dimInfo) {
    }
}
