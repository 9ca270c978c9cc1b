package kd.epm.eb.formplugin.rulebatch;

public class RuleBatchListPageContextPojo {

    public RuleBatchListPageContextPojo() {
    }

    public void setModelIdLong(Long modelId) {
    }
}
