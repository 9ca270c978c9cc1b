// Stand-in, not the real class: the event before a form opens (its show parameter; cancel with a message).
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs {
    private FormShowParameter source;
    private boolean cancel;
    private Object cancelMessage;
    private Object cancelFormShowParameter;

    public PreOpenFormEventArgs() {
    }

    public PreOpenFormEventArgs(Object view, FormShowParameter source) {
        this.source = source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public Object getCancelMessage() {
        return cancelMessage;
    }

    public Object getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return source;
    }

    public Object getSource() {
        return source;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setCancelMessage(Object cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public void setCancelFormShowParameter(Object cancelFormShowParameter) {
        this.cancelFormShowParameter = cancelFormShowParameter;
    }
}
