// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.devportal;

public class AppMenuElement {

    public String getFormNumber() {
        return null;
    }

    public int getSeq() {
        return 0;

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
