// Stand-in, not the real class: only what this project calls; create gives an empty element, getString a plain default.
package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.pojo.ElementPojo;

public class ElementUtils {

    public static ElementPojo createDivElementPojo() {
        return create("div");
    }

    public static ElementPojo create(String string) {
        return new ElementPojo();
    }

    public static String getString(Object tableElementPojo, boolean flag) {
        return null;
    }
}
