// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.Map;

public class OlapPojo {

    public OlapPojo() {
    }

    public OlapPojo setModelIdLong(Long modelId) {
        return this;
    }

    public OlapPojo setDimensionAndMemberNumberMap(Map cellDimNumberToMemberNumberMap) {
        return this;
    }

    public OlapPojo setLeafMemberBoolean(boolean flag) {
        return this;
    }

    public OlapPojo setRefFuncFlag(boolean flag) {
        return this;
    }
}
