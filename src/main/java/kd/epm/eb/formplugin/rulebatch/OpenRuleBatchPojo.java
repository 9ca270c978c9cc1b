package kd.epm.eb.formplugin.rulebatch;

/**
 * How the rule batch page is opened: the model, the batch and whether it is opened, new or a copy
 * (an OpenRuleBatchPojoTypeEnum name).
 */
public class OpenRuleBatchPojo {

    private Long modelIdLong;

    private Long ruleBatchIdLong;

    /**
     * Kept as a plain String, so compare it with OpenRuleBatchPojoTypeEnum.name() rather than the
     * constant.
     */
    private String typeString;

    public OpenRuleBatchPojo() {
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    /**
     * Setters return this so the pojo is filled in one chain.
     */
    public OpenRuleBatchPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public Long getRuleBatchIdLong() {
        return ruleBatchIdLong;
    }

    public OpenRuleBatchPojo setRuleBatchIdLong(Long ruleBatchIdLong) {
        this.ruleBatchIdLong = ruleBatchIdLong;
        return this;
    }

    public String getTypeString() {
        return typeString;
    }

    public OpenRuleBatchPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }
}
