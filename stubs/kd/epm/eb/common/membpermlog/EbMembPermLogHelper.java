// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.membpermlog;

public class EbMembPermLogHelper {

    public static void addOpLog(Long modelId, Object object, long value, long value2, Object permType, Object opDesc, Object opType) {
    }
}
