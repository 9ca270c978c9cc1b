// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.mcontrol.mobtable.events;

import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;

public class MobTablePackageDataHandlerEvent {

    private MobTablePackageDataHandler handler;

    public void setMobTablePackageDataHandler(MobTablePackageDataHandler handler) {
        this.handler = handler;
    }

    public MobTablePackageDataHandler getMobTablePackageDataHandler() {
        return handler;
    }
}
