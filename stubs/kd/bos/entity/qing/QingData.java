// Stand-in, not the real class: a page of a BI data provider's rows (one value a column of its meta); keeps what is set.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingData {

    private List<Object[]> rows = new ArrayList<>();

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }
}
