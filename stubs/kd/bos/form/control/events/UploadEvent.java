// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

public class UploadEvent {

    public Object[] getUrls() {
        return null;
    }

    public Object[] getNames() {
        return null;
    }

    public Object getCallbackKey() {
        return null;
    }

    public void setCancel(boolean flag) {
    }

    public void setCancelMsg(Object fileTypeErrTip) {
    }
}
