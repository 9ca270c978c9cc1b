/*
 * Guards the add-dimension command with model limits and, if the limits allow it, opens the
 * dimension form in add-new mode. Each check that fails clears the action flag and shows a tip.
 * The form is opened only while the flag is still set. It opens modally with the model id as a
 * custom parameter, and its close result returns to the plugin under the callback key
 * "addDimCloseBack".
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
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

public class DimAddNewAction extends BaseOperationAction {

    public DimAddNewAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        long modelId = this.getDimInfo().getModel().getId();
        // EB models check only the custom-dimension count: more than 5 existing means 6 are
        // already present, so adding another would break the limit of 6.
        if (this.getModelCache(modelId).getModelobj().isModelByEB()) {
            int userDefineDimCount = DimensionServiceHelper.queryAllUserDefineDimension(modelId, "id").size();
            if (userDefineDimCount > 5) {
                this.setDoAction(false);
                this.getView().showTipNotification(ResManager.loadKDString("自定义维度不允许超过6个。",
                        "EbDimensionManagerList_5", "epm-eb-formplugin"));
            }
        } else {
            // Other models that are new-EB models get the same custom-dimension check. All non-EB
            // models also get the total cap, so both tips can appear together.
            if (NewEbAppUtil.isNewEbModel(modelId)) {
                int userDefineDimCount = DimensionServiceHelper.queryAllUserDefineDimension(modelId, "id").size();
                if (userDefineDimCount > 5) {
                    this.setDoAction(false);
                    this.getView().showTipNotification(ResManager.loadKDString("自定义维度不允许超过6个。",
                            "EbDimensionManagerList_5", "epm-eb-formplugin"));
                }
            }
            int dimCount = DimensionServiceHelper.queryAllDim(modelId, "id").size();
            // The check blocks only when more than 50 dimensions exist, so a model with exactly 50
            // still passes.
            if (dimCount > 50) {
                this.setDoAction(false);
                this.getView().showTipNotification(ResManager.loadKDString("维度数量不允许超过50。",
                        "DimensionManagerList_5", "epm-eb-formplugin"));
            }
        }
        // Reads the flag that the checks above may have cleared.
        if (this.isDoAction()) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("epm_dimension");
            showParameter.setCaption(ResManager.loadKDString("自定义维度 - 新增",
                    "EbDimensionManagerList_4", "epm-eb-formplugin"));
            showParameter.setCustomParam("model", modelId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.ADDNEW);
            CloseCallBack closeCallBack = new CloseCallBack(getPlugin(), "addDimCloseBack");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }
}
