// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its field and the picked rows.
package kd.bos.form.field.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent {

    private Object source;

    private ListSelectedRowCollection rows;

    public AfterF7SelectEvent() {
    }

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows) {
        this.source = source;
        this.rows = rows;
    }

    public Object getSource() {
        return source;
    }

    public Object getInputValue() {
        return null;
    }

    public int getCurrentRowIndex() {
        return 0;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }
}
