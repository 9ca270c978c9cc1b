/*
 * Abstract base for member move actions, built on MemberPermAction, that adds the post-move
 * follow-up in afterAction. It first bumps the dimension version through CubeUtils. For a
 * BaseDimensionManager host it then refreshes either the view-aware list or the plain member list,
 * clears its cache and forces the current member. For a DataSetListPlugin host it refreshes
 * members and forces the member.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

public abstract class MemberMoveAction extends MemberPermAction {
    public MemberMoveAction(@NotNull IFormView view,
                            @NotNull IFormPlugin plugin,
                            @NotNull IDataModel dataModel,
                            @NotNull IPageCache pageCache,
                            @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
    }

    @Override
    public void doAction() {
        super.doAction();
    }

    @Override
    public void afterAction() {
        super.afterAction();
        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        // The version bump runs before any UI refresh below, and it runs whichever plugin hosts
        // the action.
        CubeUtils.updateDimensionVersion(modelId, dimensionId);
        if(getPlugin() instanceof BaseDimensionManager){
            // Dimensions outside View.NoViewDimNums in non-EB models are shown per view. Their
            // refresh needs the tree node key and tag kept in the page cache, while all other
            // cases reload the whole member list.
            if(!View.NoViewDimNums.contains(getDimInfo().getDimension().getNumber())
                    && !getDimInfo().getModel().isEb()){
                String tag = (String) getPageCache().get("tag");
                String currentNodeKey = (String) getPageCache().get("currentNodeKey");
                ((BaseDimensionManager) getPlugin()).refreshListOrViewMember(currentNodeKey, tag);
            } else {
                ((BaseDimensionManager) getPlugin()).refreshMember();
            }
            ((BaseDimensionManager) getPlugin()).clearCache();
            ((BaseDimensionManager) getPlugin()).forceMember(getDimInfo());
        }
        // This is a separate if rather than else-if, so a plugin of both types would get both
        // refreshes.
        if(getPlugin() instanceof DataSetListPlugin){
            ((DataSetListPlugin)getPlugin()).refreshMembers();
            ((DataSetListPlugin)getPlugin()).forceMember(getDimInfo());
        }
    }
}
