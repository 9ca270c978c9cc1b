package kd.epm.eb.formplugin.rulemanage;

import kd.epm.eb.common.pojo.RuleInfluenceModelPojo;

public class RuleInfluenceUtils {

    public static void open(Object view, RuleInfluenceModelPojo ruleInfluenceModelPojo) {
    }
}
