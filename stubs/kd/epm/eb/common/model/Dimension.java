// Stand-in, not the real class: only what this project calls; keeps id, number, name, member model, view and
// members (loadFromDynamicobject reads the first three and the member model from a dimension record, loadFormCache from
// a model cache's dimension), the rest are plain defaults.
package kd.epm.eb.common.model;

import java.util.ArrayList;
import java.util.List;

public class Dimension implements java.io.Serializable {

    private Long id;
    private String number;
    private String name;
    private String memberModel;
    private Long viewId;
    private List<Member> members = new ArrayList<>();

    public Dimension() {
    }

    public Dimension(Object value, Object chineseName, Object number) {
        this.id = value instanceof Number ? ((Number) value).longValue() : null;
        this.name = chineseName == null ? null : String.valueOf(chineseName);
        this.number = number == null ? null : String.valueOf(number);
    }

    public List<Member> getMembers() {
        return members;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public static Dimension loadFromDynamicobject(Object dim) {
        kd.bos.dataentity.entity.DynamicObject o = (kd.bos.dataentity.entity.DynamicObject) dim;
        Dimension d = new Dimension();
        d.id = o.getLong("id");
        d.number = o.getString("number");
        d.name = o.getString("name");
        d.memberModel = o.getString("membermodel");
        return d;
    }

    public void setModelId(Long modelId) {
    }

    public Object getShortNumber() {
        return null;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setMembers(List members) {
        this.members = new ArrayList<>(members);
    }

    public void setMembers(ArrayList members) {
        setMembers((List) members);
    }

    public void setMemberModel(Object memberModel) {
        this.memberModel = memberModel == null ? null : String.valueOf(memberModel);
    }

    /** The dimension of the model cache's dimension: its id, number, name and member model, no members. */
    public static Dimension loadFormCache(Object dimension) {
        if (!(dimension instanceof kd.epm.eb.common.cache.impl.Dimension)) {
            return null;
        }
        kd.epm.eb.common.cache.impl.Dimension cached = (kd.epm.eb.common.cache.impl.Dimension) dimension;
        Dimension d = new Dimension(cached.getId(), cached.getName(), cached.getNumber());
        d.memberModel = cached.getMemberModel();
        return d;
    }

    public void clearMember() {
        members.clear();
    }

    public void add(Object m) {
        members.add((Member) m);
    }

    public String getFieldMapped() {
        return null;
    }

    public void setNumber(Object dimNumber) {
        this.number = dimNumber == null ? null : String.valueOf(dimNumber);
    }

    public Object setViewId(Long viewByBusModelAndDimNumber) {
        this.viewId = viewByBusModelAndDimNumber;
        return null;
    }

    public int getSeq() {
        return 0;
    }
}
