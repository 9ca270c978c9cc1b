// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service.view.bean;

public class DimensionViewMember {

    public DimensionViewMember() {
    }

    public void setViewMembersource(Object index) {
    }

    public String getNumber() {
        return null;
    }

    public Long getViewMemberId() {
        return null;
    }

    public Long getMemberId() {
        return null;
    }

    public Integer getLevel() {
        return null;
    }

    public Object getParentId() {
        return null;
    }

    public Object getLongNumber() {
        return null;
    }

    public void setStatus(String string) {
    }

    public void setEnable(String string) {
    }

    public void setViewMemberId(Object object) {
    }

    public void setNumber(Object string) {
    }

    public void setShowNumber(Object string) {
    }

    public void setMembersource(Object index) {
    }

    public void setLongNumber(String currLongNumber) {
    }

    public void setModel(long modelId) {
    }

    public void setAggoprt(Object string) {
    }

    public void setLevel(Object integer) {
    }

    public void setParentId(Object object) {
    }

    public void setParentMemberId(Object object) {
    }

    public void setDimension(Object dimId) {
    }

    public void setDseq(Object integer) {
    }

    public void setIsLeaf(Object object) {
    }

    public String getName() {
        return null;
    }

    public void setMemberId(Object longValue) {
    }

    public void setDisable(Object object) {
    }

    public void setSimpleName(Object localeString) {
    }

    public void setCurrency(Object longValue) {
    }

    public void setName(Object name1) {
    }

    public void setRefview(Object refview) {
    }
}
