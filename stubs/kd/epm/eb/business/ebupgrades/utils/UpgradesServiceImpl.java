// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.ebupgrades.utils;

import java.util.List;

public class UpgradesServiceImpl {

    public static UpgradesServiceImpl getInstance() {
        return null;
    }

    public Object doPreUpgrades(Object mainRecordNew) {
        return null;
    }

    public Object doUpgrades(List ids) {
        return null;
    }
}
