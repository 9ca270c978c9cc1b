// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    public static String[] split(String field, String separator) {
        return null;
    }
}
