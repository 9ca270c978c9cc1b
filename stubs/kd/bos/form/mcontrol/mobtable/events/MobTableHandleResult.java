// Stand-in, not the real class: only what this project calls, with plain defaults; keeps the rows set.
package kd.bos.form.mcontrol.mobtable.events;

public class MobTableHandleResult {

    public MobTableHandleResult() {
    }

    private Object rows;

    public void setMobTableRowDataList(Object mobTableRowDataList) {
        rows = mobTableRowDataList;
    }

    public Object getMobTableRowDataList() {
        return rows;
    }
}
