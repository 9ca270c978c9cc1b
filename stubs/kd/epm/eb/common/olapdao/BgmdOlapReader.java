// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.olapdao;

public class BgmdOlapReader implements AutoCloseable {

    public void close() {
    }

    public boolean hasNext() {
        return false;
    }

    public Object[] next() {
        return null;
    }
}
