// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.shrek.service;

import kd.epm.eb.common.cache.impl.Model;

public class ShrekServerHelper {

    public static ShrekServerHelper get() {
        return null;
    }

    public boolean equalsVersion(Model modelobj, Object object, int value, int value2, int value3) {
        return false;
    }
}
