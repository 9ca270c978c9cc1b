// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.pojo;

import java.util.List;

public class RelationGraphActionPositionPojo {

    private List<AxisPojo> axisPojoList;
    private String marginLeftString;
    private String marginTopString;

    public List<AxisPojo> getAxisPojoList() {
        return axisPojoList;
    }

    public String getMarginLeftString() {
        return marginLeftString;
    }

    public String getMarginTopString() {
        return marginTopString;
    }
}
