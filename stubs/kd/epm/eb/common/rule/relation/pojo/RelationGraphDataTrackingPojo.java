// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.pojo;

public class RelationGraphDataTrackingPojo {

    private Long modelIdLong;

    public Long getModelIdLong() {
        return modelIdLong;
    }
}
