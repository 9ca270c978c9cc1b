// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

public class CloseCallBackUtil {

    public static void reSetParentView(Object view, String parentPageId) {
    }
}
