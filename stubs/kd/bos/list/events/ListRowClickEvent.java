// Stand-in, not the real class: only what this project calls; the list clicked and its selected rows (the clicked row
// is the last).
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent {

    private Object source;
    private ListSelectedRowCollection rows;
    private boolean cancel;

    public ListRowClickEvent() {
    }

    public ListRowClickEvent(Object source, ListSelectedRowCollection rows) {
        this.source = source;
        this.rows = rows;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return rows == null || rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public Object getSource() {
        return source;
    }

    public void setCancel(Boolean cancel) {
        this.cancel = Boolean.TRUE.equals(cancel);
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }
}
