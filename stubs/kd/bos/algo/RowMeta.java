// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.algo;

import java.util.List;

public class RowMeta {

    public RowMeta() {
    }

    public RowMeta(Object object) {
    }

    public int getFieldCount() {
        return 0;
    }

    public String getFieldName(int i) {
        return null;
    }

    public List<Field> getFields() {
        return null;
    }
}
