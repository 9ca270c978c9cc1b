/*
 * Runs the inherited doAction, then shows epm_bperiodmembertree as a modal dialog for the selected
 * budget period member, passing the model, dimension and member ids plus a modifyStartDate flag;
 * closing it calls the owning plugin back under refreshMemberCloseBack.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import org.jetbrains.annotations.NotNull;

/**
 * Toolbar "modify start date": opens the budget period member for changing its start date.
 */
public class BudgetPeriodModifyStartDateAction extends BaseOperationAction {

    public BudgetPeriodModifyStartDateAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_bperiodmembertree");
        showParameter.setCaption(ResManager.loadKDString("修改开始日期", "BudgetPeriodModifyStartDateAction_0", "epm-eb-formplugin"));
        showParameter.setCustomParam("model", getDimInfo().getModelId());
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimensionId());
        showParameter.setCustomParam("memberId", getDimInfo().getMemberId());
        // Passed as Boolean.TRUE; no other action in these files sets modifyStartDate.
        showParameter.setCustomParam("modifyStartDate", Boolean.TRUE);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback is bound to the plugin, not to this action, so the plugin's close handler
        // must know this key.
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "refreshMemberCloseBack"));
        getView().showForm(showParameter);
    }
}
