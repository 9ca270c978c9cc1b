// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.versioncopy;

import java.util.List;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class VersionCopyConditionDto {

    public VersionCopyConditionDto() {
    }

    public Object getDimNumber() {
        return null;
    }

    public void setDimId(Object id) {
    }

    public void setConditions(Object object) {
    }

    public Long getViewId() {
        return null;
    }

    public List<MemberCondition> getConditions() {
        return null;
    }

    public void setViewId(Object value) {
    }

    public void setDimNumber(Object number) {
    }
}
