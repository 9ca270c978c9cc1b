// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.plugin;

import kd.epm.eb.formplugin.saveop.NameCheckSaveOp;
import kd.epm.eb.formplugin.saveop.NumberCheckSaveOp;

public class AddValidatorsEventArgs {

    public void addValidator(NumberCheckSaveOp.NumberCheckValidator numberCheckValidator) {
    }

    public void addValidator(NameCheckSaveOp.NameCheckValidator nameCheckValidator) {
    }
}
