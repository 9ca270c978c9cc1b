// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.shrek.service;

import kd.epm.eb.common.shrek.domain.ShrekConfig;

public class ShrekConfigServiceHelper {

    public static ShrekConfig getBgMDConfig() {
        return null;
    }

    public static ShrekConfig getEBConfig() {
        return null;
    }

    public static ShrekConfig getDefaultConfig(Object modelobj) {
        return null;
    }
}
