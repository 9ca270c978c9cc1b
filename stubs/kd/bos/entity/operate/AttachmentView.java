// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.operate;

public class AttachmentView {

    public static String sendGet(String previewUrl, String string) {
        return null;
    }
}
