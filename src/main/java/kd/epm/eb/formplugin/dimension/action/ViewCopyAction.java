/*
 * Reuses the view add-new dialog for copying. Before opening, it blocks the action with a
 * notification when no view id is selected, which is the case for a system preset view. Otherwise
 * it opens the same form through the inherited doAction.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * description: 维度视图 复制
 *
 */
public class ViewCopyAction extends ViewAddNewAction {

    public ViewCopyAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        Long viewId = this.getDimInfo().getViewId();
        // A null view id means a preset view, which cannot be copied, so the flag is cleared and
        // the form is not opened.
        if (IDUtils.isNull(viewId)) {
            setBeforeAction(false);
            this.getView().showTipNotification(ResManager.loadKDString("系统预置视图内容不可复制。", "DimensionManagerList_73", "epm-eb-formplugin", new Object[0]));
        }

    }

    @Override
    protected CloseCallBack getCloseBack() {
        return new CloseCallBack(this.getPlugin(), "addViewCloseBack");
    }
}
