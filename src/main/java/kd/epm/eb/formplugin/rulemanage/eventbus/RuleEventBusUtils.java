package kd.epm.eb.formplugin.rulemanage.eventbus;

public class RuleEventBusUtils {

    public static void post(RuleEvent ruleEvent) {
    }
}
