// Stand-in, not the real class: only what this project calls, with plain defaults; ids come from DB.genGlobalLongId.
package kd.epm.eb.common.utils;

public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return kd.bos.db.DB.genGlobalLongId();
    }

    public static long[] genGlobalLongIds(Object expectSize) {
        return kd.bos.db.DB.genGlobalLongIds(expectSize);
    }

    public static String genStringId() {
        return String.valueOf(genGlobalLongId());
    }
}
