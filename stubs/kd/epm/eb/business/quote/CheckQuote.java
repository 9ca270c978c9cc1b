// Stand-in, not the real class: only what this project calls; keeps the model, dimension and member ids and the child flag that MemberQuote and QuoteShrekDataCheck check.
package kd.epm.eb.business.quote;

import java.util.Set;

public class CheckQuote {

    public CheckQuote() {
    }

    private Long modelId;
    private Set<Long> memberIds;
    Long dimensionId;

    public CheckQuote(Long modelId, long dimensionId, Object memberIds, Object memberType) {
        this.modelId = modelId;
        this.memberIds = memberIds instanceof Set ? (Set<Long>) memberIds : null;
    }

    public CheckQuote(Long modelId, Long dimensionId, Long viewId, Set memberIds, Object memberType) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.memberIds = memberIds;
    }

    public Long getModelId() {
        return modelId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public Long getViewId() {
        return null;
    }

    public void setDatasetId(Long bizModelId) {
    }

    public void addExclude(Object businessModel) {
    }

    private boolean checkChild;

    public boolean isCheckChild() {
        return checkChild;
    }

    public void setCheckChild(boolean checkChild) {
        this.checkChild = checkChild;
    }

    public void setOnlyCurrView(boolean onlyCurrView) {
    }

    public void setBusModelIds(Set busModelIds) {
    }
}
