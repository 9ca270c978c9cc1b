// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.algo;

import java.util.Iterator;

public class Algo {

    public static Algo create(String string) {
        return null;
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return null;
    }

    public DataSet createDataSet(Iterator iterator, Object rowMeta) {
        return null;
    }
}
