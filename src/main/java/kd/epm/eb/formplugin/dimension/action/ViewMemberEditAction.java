package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import org.jetbrains.annotations.NotNull;

/**
 * "Edit member" while a dimension view is selected: the usual member edit (the member model is eb_viewmember then).
 */
public class ViewMemberEditAction extends MemberEditAction {

    /**
     * No behaviour of its own: everything comes from MemberEditAction, built from the same five
     * arguments.
     */
    public ViewMemberEditAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }
}
