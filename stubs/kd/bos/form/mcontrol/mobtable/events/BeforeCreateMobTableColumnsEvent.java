// Stand-in, not the real class: only what this project calls, with plain defaults; the columns listeners fill.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.List;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class BeforeCreateMobTableColumnsEvent {

    private final List<MobTableColumn> columns = new java.util.ArrayList<>();

    public List<MobTableColumn> getMobTableColumns() {
        return columns;
    }
}
