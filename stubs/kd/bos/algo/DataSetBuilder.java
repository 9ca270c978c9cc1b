// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.algo;

public class DataSetBuilder {

    public void append(Object[] objects) {
    }

    public DataSet build() {
        return null;
    }
}
