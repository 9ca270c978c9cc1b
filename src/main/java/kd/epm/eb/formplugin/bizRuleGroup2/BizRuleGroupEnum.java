package kd.epm.eb.formplugin.bizRuleGroup2;

public class BizRuleGroupEnum {

    public static Object DATASET;

    public static Object TEMPLATE;
}
