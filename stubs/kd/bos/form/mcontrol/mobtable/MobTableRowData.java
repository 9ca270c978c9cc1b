// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.mcontrol.mobtable;

public class MobTableRowData {

    public void setValue(Object fieldKey, Object object) {
    }
}
