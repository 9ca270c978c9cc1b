// Stand-in, not the real class: only what this project calls; the files (each a map of name and url) the runner uploads.
package kd.bos.form.control.events;

public class UploadEvent {
    private Object[] urls;
    private Object[] names;
    private Object callbackKey;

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

    /** The files a control uploads itself (a WebOffice control's save), with the control's key as callback key. */
    public UploadEvent(Object[] urls, Object[] names, Object callbackKey) {
        this(urls, names);
        this.callbackKey = callbackKey;
    }

    public Object getCallbackKey() {
        return callbackKey;
    }

    public void setCancel(boolean cancel) {
    }

    public void setCancelMsg(Object fileTypeErrTip) {
    }
}
