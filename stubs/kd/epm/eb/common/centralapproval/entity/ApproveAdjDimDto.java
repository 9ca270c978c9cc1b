// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval.entity;

import java.util.List;
import java.util.Map;

public class ApproveAdjDimDto {

    public ApproveAdjDimDto() {
    }

    public Object getDimNum() {
        return null;
    }

    public Object getRangeType() {
        return null;
    }

    public Object getDimMemLevel() {
        return null;
    }

    public Object getDimId() {
        return null;
    }

    public Object getBaseDataId() {
        return null;
    }

    public Object getReferenceField() {
        return null;
    }

    public List<Map<String, String>> getMembers() {
        return null;
    }

    public Object getDimension() {
        return null;
    }

    /**
     * Setters here drop their values and getters give null, unlike the real dto, which keeps them.
     */
    public void setBaseDataId(String baseDataId) {
    }

    public void setDimension(String dimensionStr) {
    }

    public void setDimId(String dimId) {
    }

    public void setDimNum(String dimNum) {
    }

    public void setRangeType(String rangeType) {
    }

    public void setReferenceField(String referenceStr) {
    }

    public void setDimMemLevel(String dimMemLevel) {
    }

    public void setMembers(List members) {
    }
}
