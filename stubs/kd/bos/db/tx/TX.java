// Stand-in, not the real class: a transaction handle that does nothing (the in-memory store has no transactions).
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle required(String txName) {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String txName) {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
