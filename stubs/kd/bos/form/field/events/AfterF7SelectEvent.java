// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent {

    public Object getSource() {
        return null;
    }

    public Object getInputValue() {
        return null;
    }

    public int getCurrentRowIndex() {
        return 0;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return null;
    }
}
