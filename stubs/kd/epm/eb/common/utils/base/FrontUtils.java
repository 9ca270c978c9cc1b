// Stand-in, not the real class: only what this project calls, with plain defaults; getNameString gives
// the front-end name of a class (its simple name, first letter lower case).
package kd.epm.eb.common.utils.base;

public class FrontUtils {

    public static String getNameString(Class classValue) {
        String simpleName = classValue.getSimpleName();
        return Character.toLowerCase(simpleName.charAt(0)) + simpleName.substring(1);
    }
}
