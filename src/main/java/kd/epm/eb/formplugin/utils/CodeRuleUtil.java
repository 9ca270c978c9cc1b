package kd.epm.eb.formplugin.utils;

public class CodeRuleUtil {

    public static Object getCodeRuleNumber(String string, Object object) {
        return null;
    }
}
