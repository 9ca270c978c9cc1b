/*
 * Opens the eb_dimensionview_group form in add mode to create a view group under the focused tree
 * node. beforeAction clears its flag when an optional verification fails. doAction builds the
 * modal parameters with getFormShowParameterV2, then sets the close callback from getCloseBack and
 * shows the form. Subclasses can override both protected methods to change the form or the
 * callback key.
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
import kd.epm.eb.formplugin.dimension.action.verification.IVerification;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ViewGroupAddNewAction extends BaseOperationAction {

    public ViewGroupAddNewAction(@NotNull IFormView view, @NotNull IFormPlugin plugin,
                                 @NotNull IDataModel dataModel, @NotNull IPageCache pageCache,
                                 @NotNull DimManagerInfo dimInfo) {
        super(view,plugin,dataModel,pageCache,dimInfo);
    }

    /**
     * 业务操作前，算法实现，校验等
     */
    @Override
    public void beforeAction() {
        // Passes when no verification is configured; only a verification that returns false blocks
        // the action.
        setBeforeAction(true);
        IVerification verification = getVerification();
        if (verification != null && !verification.verification()) {
            setBeforeAction(false);
        }

        if (!isBeforeAction()) {
            return;
        }
    }

    /**
     * 业务操作，打开前端页面等
     */
    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter2 = getFormShowParameterV2();
        // Set after getFormShowParameterV2 returns, so it replaces the "addViewGroup" callback
        // assigned there; the dialog closes back to the plugin under the key from getCloseBack,
        // which is "addViewCloseBack" in this class.
        showParameter2.setCloseCallBack(getCloseBack());
        getView().showForm(showParameter2);
    }

    protected FormShowParameter getFormShowParameterV2() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_dimensionview_group");
        // 设置操作为新增
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("model", getDimInfo().getModelId());
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimensionId());
        // 未选中节点时当前节点为0
        String currentNodeKey = getView().getPageCache().get("currentNodeKey");
        // With no focused node, whether null or empty, the id sent as currId is "0".
        if (StringUtils.isEmpty(currentNodeKey)) {
            currentNodeKey = "0";
        }
        // groupType is read from the action's own page cache rather than the view's, and it is
        // passed through unchanged, possibly as null.
        String type = getPageCache().get("groupType");
        showParameter.setCustomParam("groupType", type);
        showParameter.setCustomParam("currId", currentNodeKey);
        // analyzeByViewId carries the view id from DimManagerInfo, independent of the focused
        // node.
        showParameter.setCustomParam("analyzeByViewId", getDimInfo().getViewId());

        showParameter.setCaption(ResManager.loadKDString("视图分组 - 新增", "ViewAddNewAction_1", "epm-eb-formplugin"));
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "addViewGroup"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    protected CloseCallBack getCloseBack(){
        return new CloseCallBack(getPlugin(), "addViewCloseBack");
    }
}
