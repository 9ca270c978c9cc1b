// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;

public class FlexBDValueCondition {

    public FlexBDValueCondition() {
    }

    public FilterCondition getFilterCondition() {
        return null;
    }

    /**
     * Setters here store nothing, and the getters give null whatever was set, unlike the
     * platform's condition.
     */
    public void setFilterCondition(FilterCondition filterCondition) {
    }

    public LocaleString getDescription() {
        return null;
    }

    public void setDescription(LocaleString description) {
    }

    public void setExpression(String expression) {
    }
}
