// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mvc.list;

public class AttachmentModel {

    public AttachmentModel() {
    }

    public String getTempFilePreviewUrl(String tempUrl) {
        return null;
    }
}
