// Stand-in, not the real class: only what this project calls, with plain defaults; createDataSet gives a data set over the
// rows the iterator gives (Object[] values), named by the row meta's fields (by their places where it names none);
// createDataSetBuilder a builder of such a data set.
package kd.bos.algo;

import java.util.Iterator;

public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(this, rowMeta);
    }

    public DataSet createDataSet(Iterator iterator, Object rowMeta) {
        DataSet rows = new DataSet();
        while (iterator.hasNext()) {
            Object[] values = (Object[]) iterator.next();
            java.util.LinkedHashMap<String, Object> columns = new java.util.LinkedHashMap<>();
            for (int i = 0; i < values.length; i++) {
                columns.put(rowMeta instanceof RowMeta && i < ((RowMeta) rowMeta).getFieldCount() ? ((RowMeta) rowMeta).getFieldName(i) : String.valueOf(i), values[i]);
            }
            rows.add(new Row(columns));
        }
        return rows;
    }
}
