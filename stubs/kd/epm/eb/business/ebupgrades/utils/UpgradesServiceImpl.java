// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; doUpgrades
// records the run of the models in the store (an eb_upgraderecord, each model a modelentry row): the migration of a model is
// not played, so each is done at once, and so is the run; each model of the run is then a BG model (its epm_model record
// takes the BG app's reporttype, as ModelUtil.isBGModel reads it).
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
            kd.bos.dataentity.entity.DynamicObject model = kd.bos.runner.Store.byId("epm_model", id);
            if (model != null) {
                model.set("reporttype", kd.epm.eb.common.enums.ApplicationTypeEnum.BG.getIndex());
            }
        }
        run.set("status", "done");
        kd.bos.runner.Store.save(run);
        return null;
    }
}
