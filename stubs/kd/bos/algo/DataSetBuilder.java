// Stand-in, not the real class: only what this project calls; keeps the rows appended (Object[] values) and builds a data set of
// them, named by the row meta's fields (as Algo.createDataSet).
package kd.bos.algo;

public class DataSetBuilder {

    private Algo algo;

    private RowMeta rowMeta;

    private final java.util.List<Object[]> rows = new java.util.ArrayList<>();

    public DataSetBuilder() {
    }

    DataSetBuilder(Algo algo, RowMeta rowMeta) {
        this.algo = algo;
        this.rowMeta = rowMeta;
    }

    public void append(Object[] objects) {
        rows.add(objects);
    }

    public DataSet build() {
        return (algo == null ? new Algo() : algo).createDataSet(rows.iterator(), rowMeta);
    }
}
