// Stand-in, not the real class: only what this project calls; the files (each a map of name and url) the runner uploads.
package kd.bos.form.control.events;

public class UploadEvent {
    private Object[] urls;
    private Object[] names;

    public UploadEvent() {
    }

    public UploadEvent(Object[] urls, Object[] names) {
        this.urls = urls;
        this.names = names;
    }

    public Object[] getUrls() {
        return urls;
    }

    public Object[] getNames() {
        return names;
    }

    public Object getCallbackKey() {
        return null;
    }

    public void setCancel(boolean flag) {
    }

    public void setCancelMsg(Object fileTypeErrTip) {
    }
}
