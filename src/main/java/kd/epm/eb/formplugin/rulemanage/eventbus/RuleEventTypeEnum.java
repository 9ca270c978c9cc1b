package kd.epm.eb.formplugin.rulemanage.eventbus;

/**
 * What happened to the things rules depend on.
 */
public enum RuleEventTypeEnum {
    /**
     * This is the only type, so listeners receive no other value.
     */
    ADD_DIMENSION;
}
