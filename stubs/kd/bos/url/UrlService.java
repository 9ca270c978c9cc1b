// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.url;

public class UrlService {

    public static String getImageFullUrl(String value) {
        return null;
    }

    public static String getAttachmentPreviewUrl(String urlstr) {
        return null;
    }

    public static String getDomainContextUrl() {
        return null;
    }

    public static String getAttachmentFullUrl(String path) {
        return null;
    }
}
