// Stand-in, not the real class: a dimension of the stand-in model cache (loaded by Model.of from the runner's
// store) with its members in order; members are found by id or number in any view; a view's own members (getViewMembers:
// its eb_viewmember records), its views (getViewList: its eb_dimensionview records); other members keep plain defaults.
package kd.epm.eb.common.cache.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class Dimension extends BaseCache {

    String shortNumber;
    String memberModel;
    boolean preset;
    final List<Member> members = new java.util.ArrayList<>();

    public static final Set<String> DISABLE_DIMS = Set.of(); // the preset dimensions whose tree F7 shows disabled members: none known

    public Dimension() {
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public boolean isPreset() {
        return preset;
    }

    public String getName() {
        return name;
    }

    public List<Member> getLeafMembers() {
        return members.stream().filter(Member::isLeaf).collect(java.util.stream.Collectors.toList());
    }

    /** The dimension's "None" member: the dimension number followed by "None". */
    public String getNoneNumber() {
        return number + "None";
    }

    public String getMemberModel() {
        return memberModel;
    }

    public int getSeq() {
        return seq;
    }

    public String getDimNum() {
        return null;
    }

    /** The ids of the dimension's views (its eb_dimensionview records). */
    public List<Long> getViewList() {
        List<Long> views = new java.util.ArrayList<>();
        kd.bos.runner.Store.find("eb_dimensionview", new kd.bos.orm.query.QFilter("dimension", "=", id), null, 0).forEach(v -> views.add(v.getLong("id")));
        return views;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public List<Member> getAllMembers() {
        return members;
    }

    public List<Member> getAllMembersByDataSetId(Object datasetId) {
        return members;
    }

    public List<Member> getAllMembersByAllView() {
        return members;
    }

    public List<Member> getMembers(List memberIds, Long viewId) {
        return getMember(viewId, memberIds);
    }

    public String getFieldMapped() {
        return null;
    }

    public void setId(Object dimensionId) {
        id = dimensionId instanceof Number ? ((Number) dimensionId).longValue() : null;
    }

    public void setNumber(Object dimensionNumber) {
        number = dimensionNumber == null ? null : dimensionNumber.toString();
    }

    public void setName(Object dimensionName) {
        name = dimensionName == null ? null : dimensionName.toString();
    }

    public void setShortNumber(Object dimShortNumber) {
        shortNumber = dimShortNumber == null ? null : dimShortNumber.toString();
    }

    public void setSeq(Object sequence) {
        seq = sequence instanceof Number ? ((Number) sequence).intValue() : 0;
    }

    public void setPreset(Object isPreset) {
        preset = Boolean.TRUE.equals(isPreset);
    }

    public void setMemberModel(Object memberModelNumber) {
        memberModel = memberModelNumber == null ? null : memberModelNumber.toString();
    }

    public Object getMemberId(Long orgViewId, List orgList) {
        return null;
    }

    public Object getMemberId(List accountNumbers) {
        return null;
    }

    public List<Member> getAllMembers(Object viewId) {
        return members;
    }

    public Member getStructOfMember(Object memberId) {
        return getMember(memberId);
    }

    public List<Member> getLeafMembers(Set value) {
        return null;
    }

    public View getView(Object viewId) {
        return null;
    }

    /** The members of a view: its eb_viewmember records in the store (by dseq), linked by their parent record; none without. */
    public List<Member> getViewMembers(Object viewId) {
        Map<Long, Member> byId = new java.util.LinkedHashMap<>();
        List<kd.bos.dataentity.entity.DynamicObject> rows = kd.bos.runner.Store.find("eb_viewmember", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("view", "=", viewId)}, "dseq", 0);
        for (kd.bos.dataentity.entity.DynamicObject m : rows) {
            Member member = new Member();
            member.id = m.getLong("id");
            member.number = m.getString("number");
            member.name = m.getString("name");
            member.seq = m.getInt("dseq");
            member.dimension = this;
            byId.put(member.id, member);
        }
        for (kd.bos.dataentity.entity.DynamicObject m : rows) {
            Object ref = m.get("parent");
            Member parent = byId.get(ref instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) ref).getLong("id") : m.getLong("parent"));
            if (parent != null) {
                byId.get(m.getLong("id")).parent = parent;
                parent.children.add(byId.get(m.getLong("id")));
            }
        }
        byId.values().stream().filter(m -> m.parent == null).forEach(r -> r.iterate(m -> {
            m.level = m.parent == null ? 1 : m.parent.level + 1;
            m.longNumber = m.parent == null ? m.number : m.parent.longNumber + "!" + m.number; // as the model's members
        }));
        return new java.util.ArrayList<>(byId.values());
    }

    public Object hasCustomProperty() {
        return null;
    }

    public List<Member> getMemberByNumbers(Long viewId, List memberNums) {
        return getMember(viewId, memberNums);
    }

    public Member getMember(Object viewId, Object dimensionMemberRememberId) {
        return getMember(dimensionMemberRememberId);
    }

    public List<Member> getMember(Object viewId, java.util.Collection memberIds) {
        List<Member> found = new java.util.ArrayList<>();
        if (memberIds != null) {
            for (Object key : memberIds) {
                Member m = getMember(key);
                if (m != null) {
                    found.add(m);
                }
            }
        }
        return found;
    }

    public List<Member> getMembers(Set ids, Long viewId) {
        return getMember(viewId, ids);
    }

    /** The member with this id (a number) or number (a string), or null. */
    public Member getMember(Object idOrNumber) {
        for (Member m : members) {
            if (idOrNumber instanceof Number ? m.id != null && m.id == ((Number) idOrNumber).longValue() : String.valueOf(idOrNumber).equals(m.number)) {
                return m;
            }
        }
        return null;
    }

    public Long getDefaultViewId() {
        return null;
    }

    public Set<String> getLeaf(Object _filters) {
        Set<String> leaves = new java.util.LinkedHashSet<>();
        getLeafMembers().forEach(m -> leaves.add(m.number));
        return leaves;
    }

    public static boolean hasDisable(String memberModel) {
        return false;
    }

    public Object getMemberTable() {
        return null;
    }

    public static boolean hasSimpleName(String treeModelType) {
        return false;
    }

    public Map<String, Member> getAllMemberMap() {
        Map<String, Member> memberMap = new java.util.LinkedHashMap<>();
        members.forEach(m -> memberMap.put(m.number, m));
        return memberMap;
    }

    public boolean contains(String dimensionNumber) {
        return false;
    }

    public Object getMember(Long... viewIds) {
        return null;
    }
}
