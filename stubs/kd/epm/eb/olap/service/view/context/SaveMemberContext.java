// Stand-in, not the real class: only what this project calls; keeps what a member save works on: the model cache, the
// dimension number, its member entity, the view, the operation (MemberOperEnum) and the data set.
package kd.epm.eb.olap.service.view.context;

public class SaveMemberContext {

    private kd.epm.eb.common.cache.IModelCacheHelper modelCache;
    private String dimensionNumber;
    private Object memberModel;
    private Long viewId;
    private Object operationType;
    private Object datasetId;

    public SaveMemberContext() {
    }

    public SaveMemberContext(Object modelCache, String dimensionNumber, Object memberModel, Object memberTable, Long viewId) {
        this.modelCache = (kd.epm.eb.common.cache.IModelCacheHelper) modelCache;
        this.dimensionNumber = dimensionNumber;
        this.memberModel = memberModel;
        this.viewId = viewId;
    }

    public void setOperationType(Object operationType) {
        this.operationType = operationType;
    }

    public Object getOperationType() {
        return operationType;
    }

    public void setDatasetId(Object datasetId) {
        this.datasetId = datasetId;
    }

    public Object getDatasetId() {
        return datasetId;
    }

    public kd.epm.eb.common.cache.impl.Model getModel() {
        return modelCache == null ? null : modelCache.getModelobj();
    }

    public Long getDimensionId() {
        return modelCache == null || modelCache.getDimension(dimensionNumber) == null ? null : modelCache.getDimension(dimensionNumber).getId();
    }

    public Long getViewId() {
        return viewId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public String getMemberModel() {
        return memberModel == null ? null : memberModel.toString();
    }
}
