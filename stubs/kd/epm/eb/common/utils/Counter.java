// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

public class Counter {

    public Counter() {
    }

    public void addOne() {
    }

    public int getSize() {
        return 0;
    }
}
