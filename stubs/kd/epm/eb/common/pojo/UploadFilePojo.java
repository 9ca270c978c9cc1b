// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class UploadFilePojo {

    private String urlString;
    private String nameString;

    public UploadFilePojo() {
    }

    public String getUrlString() {
        return urlString;
    }

    public UploadFilePojo setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }

    public UploadFilePojo setUrlString(String urlString) {
        this.urlString = urlString;
        return this;
    }

    public String getNameString() {
        return nameString;
    }
}
