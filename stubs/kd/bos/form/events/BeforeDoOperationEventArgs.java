// Stand-in, not the real class: the event with its data, as the runner (kd.bos.runner.HostRunner) delivers it.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs {
    private Object source;
    private Object cancelMessage;

    public BeforeDoOperationEventArgs() {
    }

    public BeforeDoOperationEventArgs(Object source) {
        this.source = source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public Object getCancelMessage() {
        return cancelMessage;
    }

    public boolean cancel;

    public Object getSource() {
        return source;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** The operation's list data (the rows selected in the list). */
    public ListSelectedRowCollection getListSelectedData() {
        return source instanceof kd.bos.form.operate.FormOperate ? ((kd.bos.form.operate.FormOperate) source).getListSelectedData() : null;
    }

    public void setCancelMessage(Object cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public void setCancel(Boolean cancel) {
        this.cancel = Boolean.TRUE.equals(cancel);
    }
}
