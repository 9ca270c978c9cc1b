package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import org.jetbrains.annotations.NotNull;

/**
 * "Add member" on the budget period dimension: the usual member add, for budget period members.
 */
public class BudgetPeriodAddNewAction extends MemberAddNewAction {

    /**
     * Overrides nothing, so all behaviour, including doAction, is that of MemberAddNewAction with
     * the same arguments.
     */
    public BudgetPeriodAddNewAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }
}
