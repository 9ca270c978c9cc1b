// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.algo;

public class FilterFunction {

    public FilterFunction() {
    }

    public boolean test(Row row) {
        return false;
    }
}
