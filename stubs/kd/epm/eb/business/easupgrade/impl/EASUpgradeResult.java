// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.easupgrade.impl;

import java.util.List;

public class EASUpgradeResult {

    public static boolean isSuccess(List results) {
        return false;
    }
}
