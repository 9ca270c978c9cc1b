// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs {

    public FormShowParameter getFormShowParameter() {
        return null;
    }

    public Object getSource() {
        return null;
    }

    public void setCancel(boolean flag) {
    }

    public void setCancelMessage(Object object) {
    }

    public void setCancelFormShowParameter(Object cancelFormShowParameter) {
    }
}
