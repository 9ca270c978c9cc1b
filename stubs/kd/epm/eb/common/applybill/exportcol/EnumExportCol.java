// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill.exportcol;

import java.util.Map;

public class EnumExportCol {

    public EnumExportCol() {
    }

    public EnumExportCol(Object fieldtype, Map enumMap) {
    }
}
