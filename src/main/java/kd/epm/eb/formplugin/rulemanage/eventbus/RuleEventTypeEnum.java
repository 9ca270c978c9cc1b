package kd.epm.eb.formplugin.rulemanage.eventbus;

public class RuleEventTypeEnum {

    public static Object ADD_DIMENSION;
}
