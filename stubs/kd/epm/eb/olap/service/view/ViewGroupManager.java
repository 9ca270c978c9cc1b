// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// getViewByDimensionId and getViewsByViewId read the views (and their group, viewgroup) from the runner's store.
package kd.epm.eb.olap.service.view;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.olap.service.view.bean.DimensionView;
import kd.epm.eb.olap.service.view.bean.DimensionViewGroup;

public class ViewGroupManager {

    public static ViewGroupManager getInstance() {
        return new ViewGroupManager();
    }

    public void deleteViewGroup(Object modelId, Object number, List groupIds) {
    }

    /** The views (eb_dimensionview: id, number, name, source) of a dimension of a model in the runner's store. */
    public DynamicObjectCollection getViewByDimensionId(Long modelId, Long maindimensionidLong) {
        return kd.bos.runner.Store.query("eb_dimensionview", "id,number,name,source", new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("dimension", "=", maindimensionidLong)}, "number", 0);
    }

    public Map<Long, List<DimensionView>> getViewByModelId(Long modelId) {
        return null;
    }

    public Set<Long> getAllViewByGroupId(List groupIds) {
        return null;
    }

    public void saveViewGroup(DimensionViewGroup dimensionViewGroup) {
    }

    public void saveView(DimensionView dimensionView) {
    }

    public void initDefaultView(DimensionView dimensionView) {
    }

    /** The views of the group that a view (eb_dimensionview) belongs to, the view itself among them; a view in no group: itself. */
    public Set<Long> getViewsByViewId(Long currViewId) {
        Set<Long> views = new java.util.LinkedHashSet<>();
        views.add(currViewId);
        kd.bos.dataentity.entity.DynamicObject view = kd.bos.runner.Store.byId("eb_dimensionview", currViewId);
        long group = view == null ? 0L : view.getLong("viewgroup");
        for (kd.bos.dataentity.entity.DynamicObject other : kd.bos.runner.Store.find("eb_dimensionview", null, null, 0)) {
            if (group != 0L && other.getLong("viewgroup") == group) {
                views.add(other.getLong("id"));
            }
        }
        return views;
    }

    public boolean isCrossGroup(String sourceViewId, Long currViewId) {
        return false;
    }

    public Set<Long> getViewGroupIdByViewId(Long viewId) {
        return null;
    }

    public void deleteViews(Long modelId, String number, List viewIds) {
    }

    public boolean isOrganization(String sourceViewId) {
        return false;
    }
}
