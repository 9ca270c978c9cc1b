// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mvc.form.helper;

public class WebOfficeBrowserHelper {

    public static Object buildUrl(WebOfficeBrowserParam webOfficeBrowserParam) {
        return null;
    }
}
