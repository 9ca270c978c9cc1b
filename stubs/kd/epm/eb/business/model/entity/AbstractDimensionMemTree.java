// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.model.entity;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class AbstractDimensionMemTree {

    public String getNumber() {
        return null;
    }

    public void setParent(Object longValue) {
    }

    public DynamicObject initToDyna() {
        return null;
    }

    public List<AbstractDimensionMemTree> getChildren() {
        return null;
    }
}
