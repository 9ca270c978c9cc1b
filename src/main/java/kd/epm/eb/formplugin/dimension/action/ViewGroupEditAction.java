/*
 * Opens the view group form in edit mode for the selected tree node, reusing the add-new action's
 * checks and form setup. beforeAction runs the parent's checks and then requires that
 * "currentNodeKey" names an existing group. getFormShowParameterV2 adds edit status, the group id,
 * an edit caption and, for type "1" groups, a fixed height. When the form closes, the plugin is
 * notified under "editViewCloseBack".
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * @Desc：编辑视图组动作
 */
public class ViewGroupEditAction extends ViewGroupAddNewAction {
    public ViewGroupEditAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        // The add-new checks run first, and a failure there ends this method before the selection
        // is looked at.
        super.beforeAction();
        if (!this.isBeforeAction()) {
            return;
        }
        String currentNodeKey = getView().getPageCache().get("currentNodeKey");
        // A non-empty key must still match a stored group, since the tree node may point to a
        // deleted row.
        if (StringUtils.isNotEmpty(currentNodeKey)) {
            long id = Long.parseLong(currentNodeKey);
            boolean exists = QueryServiceHelper.exists("eb_dimensionview_group", id);
            if (!exists) {
                setBeforeAction(false);
                getView().showTipNotification(ResManager.loadKDString("选择视图分组不存在。", "ViewGroupEditAction_2", "epm-eb-formplugin"));
                return;
            }
        } else {
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("请先选择视图分组。", "ViewGroupEditAction_1", "epm-eb-formplugin"));
        }
    }

    @Override
    protected FormShowParameter getFormShowParameterV2() {
        FormShowParameter showParameter = super.getFormShowParameterV2();
        showParameter.setStatus(OperationStatus.EDIT);

        // This relies on beforeAction having confirmed that the key is present and numeric,
        // otherwise Long.parseLong throws.
        String currentNodeKey = getView().getPageCache().get("currentNodeKey");
        long id = Long.parseLong(currentNodeKey);
        showParameter.setCustomParam("id", id);
        showParameter.setCaption(ResManager.loadKDString("维度视图分组 - 修改", "ViewGroupEditAction_3", "epm-eb-formplugin"));
        DynamicObject editObj = BusinessDataServiceHelper.loadSingle(id, "eb_dimensionview_group");
        String type = (String) editObj.get("type");

        // 类型为"1"的分组使用固定高度
        if ("1".equals(type)) {
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("388");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        }
        return showParameter;
    }

    @Override
    protected CloseCallBack getCloseBack() {
        // The plugin handles the edit form's close under "editViewCloseBack".
        return new CloseCallBack(this.getPlugin(), "editViewCloseBack");
    }
}
