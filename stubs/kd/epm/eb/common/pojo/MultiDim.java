// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.List;

public class MultiDim {

    public static class DimViewInfo {

        public Long getViewId() {
            return null;
        }

        public String getDimNumber() {
            return null;
        }
    }

    public static class MultiDimMembResult {

        public List<MultiDim.DimViewInfo> getDimViewInfos() {
            return null;
        }

        public List<List<MultiDim.MultiDimMemberVal>> getMemberRows() {
            return null;
        }
    }

    public static class MultiDimMemberVal {

        public long getMemberId() {
            return 0L;
        }

        public boolean isMember() {
            return false;
        }
    }
}
