// Stand-in, not the real class: only what this project calls, with plain defaults; its rows are read in turn by hasNext/next.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Map;

public class DataSet extends ArrayList<Row> implements AutoCloseable {

    public void close() {
    }

    private int cursor;

    public boolean hasNext() {
        return cursor < size();
    }

    public Row next() {
        return hasNext() ? get(cursor++) : null;
    }

    public JoinDataSet join(DataSet entDS) {

        return null;
    }

    public DataSet filter(String string) {
        return null;
    }

    public DataSet distinct() {
        return null;
    }

    public RowMeta getRowMeta() {
        return null;
    }

    public DataSet where(Object executersFilterFunction) {
        return null;
    }

    public DataSet filter(String qFilterStr, Map map) {
        return null;
    }

    public DataSet copy() {
        return null;
    }

    public kd.bos.algo.DataSet union(DataSet dataSetNoPerm) {
        return null;
    }

    public kd.bos.algo.JoinDataSet leftJoin(DataSet resultDataSet) {
        return null;
    }

    public DataSet orderBy(String[] strings) {
        return null;
    }
}
