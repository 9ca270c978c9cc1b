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

    public void setStatus(String string) {
        values.put("status", string);
    }

    public void setEnable(String string) {
        values.put("enable", string);
    }

    public void setViewMemberId(Object object) {
        values.put("viewMemberId", object);
    }

    public void setNumber(Object string) {
        values.put("number", string);
    }

    public void setShowNumber(Object string) {
        values.put("showNumber", string);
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

    public void setAggoprt(Object string) {
        values.put("aggoprt", string);
    }

    public void setLevel(Object integer) {
        values.put("level", integer);
    }

    public void setParentId(Object object) {
        values.put("parentId", object);
    }

    public void setParentMemberId(Object object) {
        values.put("parentMemberId", object);
    }

    public void setDimension(Object dimId) {
        values.put("dimension", dimId);
    }

    public void setDseq(Object integer) {
        values.put("dseq", integer);
    }

    public void setIsLeaf(Object object) {
        values.put("isLeaf", object);
    }

    public String getName() {
        Object name = values.get("name"); // a text or a multi-language name
        return name instanceof kd.bos.dataentity.entity.ILocaleString ? ((kd.bos.dataentity.entity.ILocaleString) name).getLocaleValue() : (String) name;
    }

    public void setMemberId(Object longValue) {
        values.put("memberId", longValue);
    }

    public void setDisable(Object object) {
        values.put("disable", object);
    }

    public void setSimpleName(Object localeString) {
        values.put("simpleName", localeString);
    }

    public void setCurrency(Object longValue) {
        values.put("currency", longValue);
    }

    public void setName(Object name1) {
        values.put("name", name1);
    }

    public void setRefview(Object refview) {
        values.put("refview", refview);
    }
}
