// Stand-in, not the real class: a member of the stand-in model cache as a member of one view (its view id).
package kd.epm.eb.common.cache.impl;

public class ViewMember extends Member {

    private Long viewId;

    public ViewMember() {
    }

    /** That member as a member of the view. */
    public ViewMember(Member member, Long viewId) {
        id = member.id;
        number = member.number;
        name = member.name;
        seq = member.seq;
        parent = member.parent;
        children.addAll(member.children);
        dimension = member.dimension;
        longNumber = member.longNumber;
        level = member.level;
        disable = member.disable;
        datasetId = member.datasetId;
        datatype = member.datatype;
        aggType = member.aggType;
        this.viewId = viewId;
    }

    public Long getVid() {
        return viewId;
    }

    public Long getViewId() {
        return viewId;
    }
}
