// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.shrek.service;

import kd.epm.eb.common.cache.impl.Model;

public class ShrekServerHelper {

    public static ShrekServerHelper get() {
        return null;
    }

    public boolean equalsVersion(Model modelobj, Object dataset, int major, int minor, int patch) {
        return false;
    }
}
