// Stand-in, not the real class: only what this project calls; a view member to insert, which keeps what is set (values(),
// by the setter's name: viewMemberId, memberId, parentId, ...) and gives it back (ViewMemberManager.insertViewAndDimMember).
package kd.epm.eb.olap.service.view.bean;

public class DimensionViewMember {

    private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    public DimensionViewMember() {
    }

    public java.util.Map<String, Object> values() {
        return values;
    }

    public void setViewMembersource(Object index) {
        values.put("viewMembersource", index);
    }

    public String getNumber() {
        return (String) values.get("number");
    }

    public Long getViewMemberId() {
        return (Long) values.get("viewMemberId");
    }

    public Long getMemberId() {
        return (Long) values.get("memberId");
    }

    public Integer getLevel() {
        return (Integer) values.get("level");
    }

    public Object getParentId() {
        return values.get("parentId");
    }

    public Object getLongNumber() {
        return values.get("longNumber");
    }

    public void setStatus(String status) {
        values.put("status", status);
    }

    public void setEnable(String enable) {
        values.put("enable", enable);
    }

    public void setViewMemberId(Object viewMemberId) {
        values.put("viewMemberId", viewMemberId);
    }

    public void setNumber(Object number) {
        values.put("number", number);
    }

    public void setShowNumber(Object showNumber) {
        values.put("showNumber", showNumber);
    }

    public void setMembersource(Object index) {
        values.put("membersource", index);
    }

    public void setLongNumber(String currLongNumber) {
        values.put("longNumber", currLongNumber);
    }

    public void setModel(long modelId) {
        values.put("model", modelId);
    }

    public void setAggoprt(Object aggoprt) {
        values.put("aggoprt", aggoprt);
    }

    public void setLevel(Object level) {
        values.put("level", level);
    }

    public void setParentId(Object parentId) {
        values.put("parentId", parentId);
    }

    public void setParentMemberId(Object parentMemberId) {
        values.put("parentMemberId", parentMemberId);
    }

    public void setDimension(Object dimId) {
        values.put("dimension", dimId);
    }

    public void setDseq(Object dseq) {
        values.put("dseq", dseq);
    }

    public void setIsLeaf(Object isLeaf) {
        values.put("isLeaf", isLeaf);
    }

    public String getName() {
        Object name = values.get("name"); // a text or a multi-language name
        return name instanceof kd.bos.dataentity.entity.ILocaleString ? ((kd.bos.dataentity.entity.ILocaleString) name).getLocaleValue() : (String) name;
    }

    public void setMemberId(Object memberId) {
        values.put("memberId", memberId);
    }

    public void setDisable(Object disable) {
        values.put("disable", disable);
    }

    public void setSimpleName(Object simpleName) {
        values.put("simpleName", simpleName);
    }

    public void setCurrency(Object currency) {
        values.put("currency", currency);
    }

    public void setName(Object name) {
        values.put("name", name);
    }

    public void setRefview(Object refview) {
        values.put("refview", refview);
    }
}
