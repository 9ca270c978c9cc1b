// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.Map;

public class OlapPojo {

    public OlapPojo() {
    }

    public void setModelIdLong(Long modelId) {
    }

    public void setDimensionAndMemberNumberMap(Map cellDimNumberToMemberNumberMap) {
    }

    public void setLeafMemberBoolean(boolean flag) {
    }

    public void setRefFuncFlag(boolean flag) {
    }
}
