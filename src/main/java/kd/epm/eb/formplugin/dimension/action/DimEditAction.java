/*
 * Runs the inherited doAction, then opens the current dimension record in a modal window, with its
 * model id as a custom parameter.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import org.jetbrains.annotations.NotNull;

/**
 * "Edit dimension": opens the selected dimension (epm_dimension) for editing; closing calls back editDimCloseBack.
 */
public class DimEditAction extends BaseOperationAction {

    public DimEditAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        // BaseShowParameter is used because setPkId loads the existing dimension record by its id.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epm_dimension");
        showParameter.setPkId(getDimInfo().getDimensionId());
        showParameter.setCaption(ResManager.loadKDString("维度 - 修改", "DimEditAction_0", "epm-eb-formplugin"));
        showParameter.setCustomParam("model", getDimInfo().getModelId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // EDIT status opens the loaded record for change.
        showParameter.setStatus(OperationStatus.EDIT);
        // A different key from the refreshMemberCloseBack used by the member actions, so the
        // plugin can tell which dialog closed.
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "editDimCloseBack"));
        getView().showForm(showParameter);
    }
}
