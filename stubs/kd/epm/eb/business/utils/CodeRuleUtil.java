// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.utils;

public class CodeRuleUtil {

    public static String getCodeRuleNumber(String string, Object dataEntity) {
        return null;
    }
}
