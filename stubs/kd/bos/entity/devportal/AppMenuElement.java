// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.devportal;

public class AppMenuElement {

    public String getFormNumber() {
        return null;
    }

    public Object getSeq() {
        return null;
    }

    public String getParentId() {
        return null;
    }

    public String getId() {
        return null;
    }

    public Object getFormId() {
        return null;
    }
}
