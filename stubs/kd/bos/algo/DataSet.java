// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Map;

public class DataSet extends ArrayList<Row> implements AutoCloseable {

    public void close() {
    }

    public boolean hasNext() {
        return false;
    }

    public Row next() {
        return null;
    }

    public Object join(DataSet entDS) {
        return null;
    }

    public DataSet filter(String string) {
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

    public Object union(DataSet dataSetNoPerm) {
        return null;
    }

    public Object leftJoin(DataSet resultDataSet) {
        return null;
    }

    public DataSet orderBy(String[] strings) {
        return null;
    }
}
