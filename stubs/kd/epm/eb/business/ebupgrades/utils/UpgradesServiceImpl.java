// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; doUpgrades
// records the run of the models in the store (an eb_upgraderecord, each model a modelentry row): the migration of a model is
// not played, so each is done at once, and so is the run.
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
        kd.bos.dataentity.entity.DynamicObject run = kd.bos.runner.Store.newObject("eb_upgraderecord");
        for (Object id : ids) {
            kd.bos.dataentity.entity.DynamicObject row = run.getDynamicObjectCollection("modelentry").addNew();
            row.set("model", id);
            row.set("status", "done");
        }
        run.set("status", "done");
        kd.bos.runner.Store.save(run);
        return null;
    }
}
