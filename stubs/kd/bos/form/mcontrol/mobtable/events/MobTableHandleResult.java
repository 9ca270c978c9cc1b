// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.mcontrol.mobtable.events;

public class MobTableHandleResult {

    public MobTableHandleResult() {
    }

    public void setMobTableRowDataList(Object object) {
    }
}
