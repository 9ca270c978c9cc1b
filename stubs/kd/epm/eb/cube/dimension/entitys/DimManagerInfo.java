// Stand-in, not the real class: keeps the model, dimension, view and member ids it is given and reads the model
// (epm_model), the dimension (epm_dimension) and the member (a record of the dimension's membermodel entity; with a
// view set, an eb_viewmember id is taken through its memberid) from the runner's store; no view set: view id 0. View and dataset objects are
// not kept (null).
package kd.epm.eb.cube.dimension.entitys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.View;

public class DimManagerInfo implements java.io.Serializable {

    private Long modelId;
    private Long dimensionId;
    private Long viewId;
    private Long datasetId;
    private MemberInfo member;

    public DimManagerInfo(long modelId, long dimensionId, long memberId) {
        this((Long) modelId, (Long) dimensionId, (Long) memberId);
    }

    public DimManagerInfo(Long modelId, long dimensionId, Long viewMemberId, Long viewId) {
        setModel(modelId);
        setDimension(dimensionId);
        setView(viewId);
        setMember(viewMemberId);
    }

    public DimManagerInfo() {
    }

    public DimManagerInfo(Long modelId, Long dimensionId, Long selectMemberId) {
        setModel(modelId);
        setDimension(dimensionId);
        setMember(selectMemberId);
    }

    public DimManagerInfo(Long modelId, Long dimId, long value, Object viewId) {
        setModel(modelId);
        setDimension(dimId);
        setView(viewId);
        setMember(value);
    }

    private static Long id(Object value) {
        return value == null || value.toString().isEmpty() ? null : Long.valueOf(value.toString());
    }

    public DimensionInfo getDimension() {
        DynamicObject dim = Store.byId("epm_dimension", dimensionId);
        return dim == null ? null : new DimensionInfo(dim);
    }

    public ModelInfo getModel() {
        DynamicObject model = Store.byId("epm_model", modelId);
        return model == null ? null : new ModelInfo(model);
    }

    public void setModel(Long modelId) {
        this.modelId = modelId;
    }

    public MemberInfo getMember() {
        return member;
    }

    public Long getViewId() {
        return viewId == null ? 0L : viewId;
    }

    public long getDimensionId() {
        return dimensionId == null ? 0L : dimensionId;
    }

    public View getView() {
        return null;
    }

    public void setDataset(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setMember(Long selectMemberId) {
        DynamicObject dim = Store.byId("epm_dimension", dimensionId);
        Object memberId = selectMemberId;
        DynamicObject viewMember = viewId == null ? null : Store.byId("eb_viewmember", selectMemberId);
        if (viewMember != null) {
            memberId = viewMember.get("memberid");
        }
        DynamicObject record = dim == null || memberId == null ? null : Store.byId(dim.getString("membermodel"), memberId);
        member = record == null ? null : viewMember != null ? new MemberInfo(record, viewMember.getLong("id")) : new MemberInfo(record);
    }

    public void setModel(long modelId) {
        this.modelId = modelId;
    }

    public void setView(Object value) {
        this.viewId = id(value);
    }

    public long getModelId() {
        return modelId == null ? 0L : modelId;
    }

    public void setMemberNull() {
        member = null;
    }

    public void setDimension(Object value) {
        this.dimensionId = id(value);
    }

    public long getMemberId() {
        return member == null ? 0L : member.getId();
    }

    public Dataset getDataset() {
        return null;
    }

    public void setMember(long memberId) {
        setMember((Long) memberId);
    }

    public void setDataset(long currentDatasetId) {
        this.datasetId = currentDatasetId;
    }
}
