// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.pojo;

public class RelationGraphDataTrackingPojo {

    public Long getModelIdLong() {
        return null;
    }
}
