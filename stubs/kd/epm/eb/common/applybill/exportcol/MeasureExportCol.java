// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill.exportcol;

import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;

public class MeasureExportCol extends BaseExportCol {

    public MeasureExportCol() {
    }

    public MeasureExportCol(Object fieldtype) {
    }

    public FieldTypeEnum getFieldType() {
        return null;
    }
}
