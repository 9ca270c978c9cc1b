// Stand-in, not the real class: only what this project calls, with plain defaults; keeps the table's columns.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.List;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTablePackageDataHandlerArgs {

    private List<MobTableColumn> columns = new java.util.ArrayList<>();

    public MobTablePackageDataHandlerArgs() {
    }

    public MobTablePackageDataHandlerArgs(List<MobTableColumn> columns) {
        this.columns = columns;
    }

    public List<MobTableColumn> getMobTableColumns() {
        return columns;
    }
}
