// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return null;
    }

    public static TXHandle required(String string) {
        return null;
    }

    public static TXHandle requiresNew(String string) {
        return null;
    }

    public static TXHandle required() {
        return null;
    }
}
