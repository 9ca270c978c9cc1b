// Stand-in, not the real class: a measure column of an apply bill export, keeping its field type.
package kd.epm.eb.common.applybill.exportcol;

import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;

public class MeasureExportCol extends BaseExportCol {

    public MeasureExportCol() {
    }

    private Object fieldType;

    public MeasureExportCol(Object fieldtype) {
        this.fieldType = fieldtype;
    }

    public FieldTypeEnum getFieldType() {
        return (FieldTypeEnum) fieldType;
    }
}
