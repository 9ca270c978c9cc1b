/*
 * Opens the dimension view form in add-new mode as a modal dialog, passing the current model,
 * dimension, and view ids as custom parameters. doAction builds the parameters and then replaces
 * the close callback with the one from getCloseBack. As a result, the plugin receives the
 * addViewCloseBack key, not addViewGroup.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.bill.OperationStatus;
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
 * description: 维度视图 新增
 *
 */
public class ViewAddNewAction extends BaseOperationAction {

    public ViewAddNewAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();

        if (!isBeforeAction()) {
            return;
        }

    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = getFormShowParameterV2();
        showParameter.setCloseCallBack(this.getCloseBack());
        this.getView().showForm(showParameter);
    }

    protected FormShowParameter getFormShowParameterV2() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_dimensionview");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("model", this.getDimInfo().getModelId());
        showParameter.setCustomParam("dimensionId", this.getDimInfo().getDimensionId());
        // The current view id is passed even when it is null, as happens for a system preset view.
        showParameter.setCustomParam("analyzeByViewId", this.getDimInfo().getViewId());
        showParameter.setCaption(ResManager.loadKDString("维度视图 - 新增", "ViewAddNewAction_2", "epm-eb-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "addViewGroup"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /**
     * Subclasses override this to choose the callback key that the plugin receives when the form
     * closes.
     */
    protected CloseCallBack getCloseBack() {
        return new CloseCallBack(this.getPlugin(), "addViewCloseBack");
    }

}
