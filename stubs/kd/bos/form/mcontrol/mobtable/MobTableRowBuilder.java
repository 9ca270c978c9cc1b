// Stand-in, not the real class: only what this project calls, with plain defaults; a template row is an empty row.
package kd.bos.form.mcontrol.mobtable;

import java.util.List;

public class MobTableRowBuilder {

    public static MobTableRowData buildTemplateRowData(int value, List mobTableColumns) {
        return new MobTableRowData();
    }
}
