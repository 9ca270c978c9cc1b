// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.ebupgrades.utils;

import java.util.List;

public class UpgradesServiceImpl {

    public static UpgradesServiceImpl getInstance() {
        return new UpgradesServiceImpl();
    }

    public Object doPreUpgrades(Object mainRecordNew) {
        return null;
    }

    public Object doUpgrades(List ids) {
        return null;
    }
}
