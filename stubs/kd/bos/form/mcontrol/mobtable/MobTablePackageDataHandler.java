// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.mcontrol.mobtable;

import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;

public class MobTablePackageDataHandler {

    public MobTablePackageDataHandler() {
    }

    public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
        return null;
    }
}
