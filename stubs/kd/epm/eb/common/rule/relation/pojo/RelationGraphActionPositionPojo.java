// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.pojo;

import java.util.List;

public class RelationGraphActionPositionPojo {

    public List<AxisPojo> getAxisPojoList() {
        return null;
    }

    public String getMarginLeftString() {
        return null;
    }

    public String getMarginTopString() {
        return null;
    }
}
