// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service.view.context;

public class SaveMemberContext {

    public SaveMemberContext() {
    }

    public SaveMemberContext(Object modelCache, String dimensionNumber, Object memberModel, Object memberTable, Long viewId) {
    }

    public void setOperationType(Object object) {
    }

    public void setDatasetId(Object datasetId) {
    }

    public Object getDatasetId() {
        return null;
    }

    public kd.epm.eb.common.cache.impl.Model getModel() {
        return null;
    }

    public Long getDimensionId() {
        return null;
    }

    public Long getViewId() {
        return null;
    }
}
