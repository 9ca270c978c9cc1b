/*
 * Opens the eb_dimensionview form in edit mode for the selected view. It reuses the flow of
 * ViewAddNewAction and replaces its pre-check, form parameters and close callback. beforeAction
 * refuses only a selection without a view id. getFormShowParameterV2 passes the focused node,
 * model, dimension and analyzed view to a modal dialog of fixed height.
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
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

public class ViewEditAction extends ViewAddNewAction {

    public ViewEditAction(@NotNull IFormView view, @NotNull IFormPlugin plugin,
                          @NotNull IDataModel dataModel, @NotNull IPageCache pageCache,
                          @NotNull DimManagerInfo dimInfo) {
        super(view,plugin,dataModel,pageCache,dimInfo);
    }

    /**
     * 业务操作前，算法实现，校验等
     */
    @Override
    public void beforeAction() {
        // Only the missing-id case is refused here; no permission or reference checks run before
        // editing.
        setBeforeAction(true);
        // 是否是系统预置节点，如果是，不允许编辑
        Long viewId = getDimInfo().getViewId();
        boolean isNull = IDUtils.isNull(viewId);
        if (isNull){
            setBeforeAction(false);
            // 不允许修改系统预置视图内容。
            getView().showTipNotification(ResManager.loadKDString("不允许修改系统预置视图内容。", "DimensionManagerList_9", "epm-eb-formplugin"));
        }
    }

    @Override
    protected FormShowParameter getFormShowParameterV2() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_dimensionview");
        // 设置操作为编辑
        showParameter.setStatus(OperationStatus.EDIT);
        // The edited view's id comes from the focused tree node. When no node is focused the
        // viewId parameter is left out, while analyzeByViewId still carries the id from
        // DimManagerInfo.
        String currentNodeKey = getView().getPageCache().get("currentNodeKey");
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "editView"));
        if (StringUtils.isNotEmpty(currentNodeKey)) {
            showParameter.setCustomParam("viewId", currentNodeKey);
        }
        showParameter.setCustomParam("model", getDimInfo().getModelId());
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimensionId());
        showParameter.setCustomParam("analyzeByViewId", getDimInfo().getViewId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        // The modal height is fixed at 408 through inline CSS on the open style.
        styleCss.setHeight("408");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);

        showParameter.setCaption(ResManager.loadKDString("维度视图 - 修改", "ViewEditAction_1", "epm-eb-formplugin"));
        return showParameter;
    }

    /**
     * Gives the inherited flow the "editViewCloseBack" key whenever it asks for a close callback.
     */
    @Override
    protected CloseCallBack getCloseBack(){
        return new CloseCallBack(getPlugin(), "editViewCloseBack");
    }
}
