/*
 * Plain holder posted through RuleEventBusUtils: the poster sets the type and model id, and each
 * registered listener reads them from that same instance.
 */
package kd.epm.eb.formplugin.rulemanage.eventbus;

/**
 * A change in a model that rules may need to follow.
 */
public class RuleEvent {

    /**
     * Null until set; otherwise ADD_DIMENSION, the enum's only value.
     */
    private RuleEventTypeEnum ruleEventTypeEnum;

    private Long modelIdLong;

    public RuleEvent() {
    }

    public RuleEventTypeEnum getRuleEventTypeEnum() {
        return ruleEventTypeEnum;
    }

    public void setRuleEventTypeEnum(RuleEventTypeEnum ruleEventTypeEnum) {
        this.ruleEventTypeEnum = ruleEventTypeEnum;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelId) {
        this.modelIdLong = modelId;
    }
}
