// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs {

    public boolean cancel;

    public Object getSource() {
        return null;
    }

    public void setCancel(boolean flag) {
    }

    public ListSelectedRowCollection getListSelectedData() {
        return null;
    }

    public void setCancelMessage(Object object) {
    }

    public void setCancel(Boolean booleanValue) {
    }
}
