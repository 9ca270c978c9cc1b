// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.id;

public class ID {

    public static long genLongId() {
        return 0L;
    }
}
