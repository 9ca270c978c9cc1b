// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.transaction;

public class OlapTXHandle implements AutoCloseable {

    public void close() {
    }

    public void markRollback() {
    }
}
