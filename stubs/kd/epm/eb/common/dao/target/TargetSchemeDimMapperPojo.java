// Stand-in, not the real class: a mapping's source business model, target business model and dimension; equal when all three are.
package kd.epm.eb.common.dao.target;

import java.util.Arrays;

public class TargetSchemeDimMapperPojo {

    private Object[] key = new Object[3];

    public TargetSchemeDimMapperPojo() {
    }

    public TargetSchemeDimMapperPojo(Object scrBussModelId, Object tarBussModelId, Object dimNumber) {
        key = new Object[] {scrBussModelId, tarBussModelId, dimNumber};
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TargetSchemeDimMapperPojo && Arrays.equals(key, ((TargetSchemeDimMapperPojo) other).key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }
}
