// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent {

    public ListSelectedRow getCurrentListSelectedRow() {
        return null;
    }

    public void setCancel(boolean flag) {
    }

    public Object getSource() {
        return null;
    }

    public void setCancel(Boolean booleanValue) {
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return null;
    }
}
