// Stand-in, not the real class: only what this project calls; ids come from the runner store's counter (kd.bos.runner.Store.newId).
package kd.bos.servicehelper;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return kd.bos.runner.Store.newId();
    }

    public static String[] genStringIds(String tableName_l, int value) {
        String[] ids = new String[value];
        for (int i = 0; i < value; i++) {
            ids[i] = String.valueOf(kd.bos.runner.Store.newId());
        }
        return ids;
    }

    public static Object genStringId() {
        return String.valueOf(kd.bos.runner.Store.newId());
    }

    public static long[] genLongIds(Object tableName, Object value) {
        long[] ids = new long[((Number) value).intValue()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = kd.bos.runner.Store.newId();
        }
        return ids;
    }
}
