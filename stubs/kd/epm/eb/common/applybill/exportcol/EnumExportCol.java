// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill.exportcol;

import java.util.Map;

public class EnumExportCol extends MeasureExportCol {

    public java.util.Map<String, String> getEnumMap() {
        return null;
    }

    public EnumExportCol() {
    }

    public EnumExportCol(Object fieldtype, Map enumMap) {
    }
}
