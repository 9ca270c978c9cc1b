// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.entity.property;

public class CustomPropRelation {

    public Object getMemberId() {
        return null;
    }

    public Long getPropValueId() {
        return null;
    }
}
