package kd.epm.eb.formplugin.formula.utils;

import java.util.List;

public class BizRuleUtils {

    public static void changeBizruleStatus(List forbiddenIdList, boolean status) {
    }

    public static void deleteBizRuleByIds(List ids) {
    }
}
