// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.target.entity;

public class TargetSchemeDimMapper {

    public Object getDimName() {
        return null;
    }

    public Object getMemberNumber() {
        return null;
    }

    public Object getMemberName() {
        return null;
    }

    public Object getDesc() {
        return null;
    }
}
