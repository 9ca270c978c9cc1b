// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return 0L;
    }

    public static String[] genStringIds(String tableName_l, int value) {
        return null;
    }

    public static Object genStringId() {
        return null;
    }

    public static long[] genLongIds(Object object, Object value) {
        return null;
    }
}
