package kd.epm.eb.formplugin.bizRuleGroup2;

import kd.bos.logging.Log;

public class BizRuleGroupListCommon2 {

    public static Object getControlNameFromTab(String string, String tabString) {
        return null;
    }

    public static void doLog(String string, Log log) {
    }

    public static Long getBizModelId(Object dataModel) {
        return null;
    }

    public static String getTabInfo(String tab) {
        return null;
    }
}
