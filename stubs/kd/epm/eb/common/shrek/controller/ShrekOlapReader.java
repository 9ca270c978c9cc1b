// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.shrek.controller;

public class ShrekOlapReader implements AutoCloseable {

    public void close() {
    }

    public boolean hasNext() {
        return false;
    }

    public Object[] next() {
        return null;
    }
}
