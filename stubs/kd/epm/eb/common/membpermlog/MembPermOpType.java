// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.membpermlog;

public class MembPermOpType {

    public static Object DEL;

    public static Object IMPORT;

    public static Object COPY;
}
