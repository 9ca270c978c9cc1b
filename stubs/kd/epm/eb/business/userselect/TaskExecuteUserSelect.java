// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.userselect;

import java.util.LinkedHashSet;
import java.util.Set;

public class TaskExecuteUserSelect {

    public TaskExecuteUserSelect() {
    }

    public Long getPeriodId() {
        return null;
    }

    public Set<Long> getVersionIds() {
        return null;
    }

    public Object getShowType() {
        return null;
    }

    public void setPeriodId(Object periodId) {
    }

    public void setShowType(String showType) {
    }

    public void setVersionIds(LinkedHashSet versionIds) {
    }
}
