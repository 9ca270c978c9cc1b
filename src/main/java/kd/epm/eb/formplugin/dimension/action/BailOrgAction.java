/*
 * After the inherited doAction runs, builds a modal eb_bailorg_modify dialog carrying the model,
 * dimension and member ids of the DimManagerInfo and shows it from the current view; closing it
 * calls the owning plugin back under refreshMemberCloseBack.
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
 * Toolbar "entrusted organisation": opens the entrusted organisation maintenance for the selected entity member.
 */
public class BailOrgAction extends BaseOperationAction {

    public BailOrgAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        // The base step runs first; this action only adds the dialog.
        super.doAction();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_bailorg_modify");
        showParameter.setCaption(ResManager.loadKDString("委托组织", "BailOrgAction_0", "epm-eb-formplugin"));
        // The opened form reads the ids under the keys model, dimensionId and memberId, so these
        // keys must match what it expects.
        showParameter.setCustomParam("model", getDimInfo().getModelId());
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimensionId());
        showParameter.setCustomParam("memberId", getDimInfo().getMemberId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "refreshMemberCloseBack"));
        getView().showForm(showParameter);
    }
}
