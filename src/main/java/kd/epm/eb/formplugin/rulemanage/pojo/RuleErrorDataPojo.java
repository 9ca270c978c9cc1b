package kd.epm.eb.formplugin.rulemanage.pojo;

public class RuleErrorDataPojo {
}
