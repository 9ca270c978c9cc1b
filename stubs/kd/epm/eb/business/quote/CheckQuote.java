// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.quote;

import java.util.Set;

public class CheckQuote {

    public CheckQuote() {
    }

    public CheckQuote(Long modelId, long value, Object object, Object object2) {
    }

    public CheckQuote(Long modelId, Long dimensionId, Long viewId, Set memberIds, Object object) {
    }

    public Long getViewId() {
        return null;
    }

    public void setDatasetId(Long bizModelId) {
    }

    public void addExclude(Object businessModel) {
    }

    public void setCheckChild(boolean flag) {
    }

    public void setOnlyCurrView(boolean onlyCurrView) {
    }

    public void setBusModelIds(Set busModelIds) {
    }
}
