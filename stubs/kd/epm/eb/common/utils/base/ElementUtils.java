// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.pojo.ElementPojo;

public class ElementUtils {

    public static ElementPojo createDivElementPojo() {
        return null;
    }

    public static ElementPojo create(String string) {
        return null;
    }

    public static String getString(Object tableElementPojo, boolean flag) {
        return null;
    }
}
