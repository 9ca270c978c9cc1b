// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.orm.query;

public class QFilterUtil {

    public static Object[] getWithoutDuplicateInValues(Object value) {
        return null;
    }
}
