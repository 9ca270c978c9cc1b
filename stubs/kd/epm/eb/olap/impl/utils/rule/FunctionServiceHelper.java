// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.utils.rule;

public class FunctionServiceHelper {

    public static boolean isFunctionKey(String ruleMembKey) {
        return false;
    }
}
