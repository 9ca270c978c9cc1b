// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill.exportcol;

import java.util.List;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;

public class DimensionExportCol extends BaseExportCol {

    public DimensionExportCol(Object dimensionMemberRanges) {
    }

    public DimensionExportCol() {
    }

    public List<DimensionMemberRange> getDimRange() {
        return null;
    }
}
