package kd.epm.eb.formplugin.rulemanage.eventbus;

public class RuleEvent {

    public RuleEvent() {
    }

    public void setRuleEventTypeEnum(Object object) {
    }

    public void setModelIdLong(Long modelId) {
    }
}
