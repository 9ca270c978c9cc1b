package kd.epm.eb.formplugin.rulebatch;

/**
 * What the rule batch list page keeps about itself: the model whose batches it lists.
 */
public class RuleBatchListPageContextPojo {

    private Long modelIdLong;

    /**
     * The no-argument constructor and setter let the list page rebuild this context from its JSON.
     */
    public RuleBatchListPageContextPojo() {
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelId) {
        this.modelIdLong = modelId;
    }
}
