// Stand-in, not the real class: the multi-dimension member F7's result (dimensions with views, rows of picked members).
package kd.epm.eb.common.pojo;

import java.util.List;

public class MultiDim {

    public static class DimViewInfo {

        private String dimNumber;
        private Long viewId;

        public DimViewInfo() {
        }

        public DimViewInfo(String dimNumber) {
            this.dimNumber = dimNumber;
        }

        public DimViewInfo(String dimNumber, Long viewId) {
            this.dimNumber = dimNumber;
            this.viewId = viewId;
        }

        public Long getViewId() {
            return viewId;
        }

        public String getDimNumber() {
            return dimNumber;
        }
    }

    public static class MultiDimMembResult {

        private List<List<MultiDim.MultiDimMemberVal>> memberRows;
        private List<MultiDim.DimViewInfo> dimViewInfos;

        public void setMemberRows(List<List<MultiDim.MultiDimMemberVal>> memberRows) {
            this.memberRows = memberRows;
        }

        public void setDimViewInfos(List<MultiDim.DimViewInfo> dimViewInfos) {
            this.dimViewInfos = dimViewInfos;
        }

        public List<MultiDim.DimViewInfo> getDimViewInfos() {
            return dimViewInfos;
        }

        public List<List<MultiDim.MultiDimMemberVal>> getMemberRows() {
            return memberRows;
        }
    }

    public static class MultiDimMemberVal {

        private boolean member;
        private long memberId;

        public void setMember(boolean member) {
            this.member = member;
        }

        public void setMemberId(Long memberId) {
            this.memberId = memberId == null ? 0L : memberId;
        }

        public long getMemberId() {
            return memberId;
        }

        public boolean isMember() {
            return member;
        }
    }
}
