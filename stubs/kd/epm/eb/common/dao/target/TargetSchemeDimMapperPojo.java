// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.target;

public class TargetSchemeDimMapperPojo {

    public TargetSchemeDimMapperPojo() {
    }

    public TargetSchemeDimMapperPojo(Object longValue, Object longValue2, Object string) {
    }
}
