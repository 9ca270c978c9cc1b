// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void close() {
    }

    /**
     * This does nothing in this stub, so work is never undone on close, unlike the real handle,
     * which marks its transaction to roll back.
     */
    public void markRollback() {
    }

    public void setRollback(boolean rollback) {
    }
}
