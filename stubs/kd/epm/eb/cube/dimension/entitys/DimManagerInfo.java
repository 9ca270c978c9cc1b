// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.cube.dimension.entitys;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.View;

public class DimManagerInfo implements java.io.Serializable {

    public DimManagerInfo(long modelId, long dimensionId, long memberId) {
    }

    public DimManagerInfo(Long modelId, long dimensionId, Long viewMemberId, Long viewId) {
    }

    public DimManagerInfo() {
    }

    public DimManagerInfo(Long modelId, Long dimensionId, Long selectMemberId) {
    }

    public DimManagerInfo(Long modelId, Long dimId, long value, Object object) {
    }

    public DimensionInfo getDimension() {
        return null;
    }

    public ModelInfo getModel() {
        return null;
    }

    public void setModel(Long modelId) {
    }

    public MemberInfo getMember() {
        return null;
    }

    public Long getViewId() {
        return null;
    }

    public long getDimensionId() {
        return 0L;
    }

    public View getView() {
        return null;
    }

    public void setDataset(Long datasetId) {
    }

    public void setMember(Long selectMemberId) {
    }

    public void setModel(long modelId) {
    }

    public void setView(Object value) {
    }

    public long getModelId() {
        return 0L;
    }

    public void setMemberNull() {
    }

    public void setDimension(Object value) {
    }

    public long getMemberId() {
        return 0L;
    }

    public Dataset getDataset() {
        return null;
    }

    public void setMember(long memberId) {
    }

    public void setDataset(long currentDatasetId) {
    }
}
