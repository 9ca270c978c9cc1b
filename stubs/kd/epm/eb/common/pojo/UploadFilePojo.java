// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class UploadFilePojo {

    public UploadFilePojo() {
    }

    public Object getUrlString() {
        return null;
    }

    public void setNameString(Object string) {
    }

    public void setUrlString(Object string) {
    }

    public CharSequence getNameString() {
        return null;
    }
}
