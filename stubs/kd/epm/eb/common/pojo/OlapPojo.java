// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

import java.util.Map;

public class OlapPojo {

    private Long modelIdLong;
    private Map dimensionAndMemberNumberMap;
    private boolean leafMemberBoolean;
    private boolean refFuncFlag;

    public OlapPojo() {
    }

    public OlapPojo setModelIdLong(Long modelId) {
        this.modelIdLong = modelId;
        return this;
    }

    public OlapPojo setDimensionAndMemberNumberMap(Map cellDimNumberToMemberNumberMap) {
        this.dimensionAndMemberNumberMap = cellDimNumberToMemberNumberMap;
        return this;
    }

    public OlapPojo setLeafMemberBoolean(boolean leafMemberBoolean) {
        this.leafMemberBoolean = leafMemberBoolean;
        return this;
    }

    public OlapPojo setRefFuncFlag(boolean refFuncFlag) {
        this.refFuncFlag = refFuncFlag;
        return this;
    }
    public Long getModelIdLong() {
        return modelIdLong;
    }

    public Map getDimensionAndMemberNumberMap() {
        return dimensionAndMemberNumberMap;
    }

    public boolean getLeafMemberBoolean() {
        return leafMemberBoolean;
    }

    public boolean getRefFuncFlag() {
        return refFuncFlag;
    }

}
