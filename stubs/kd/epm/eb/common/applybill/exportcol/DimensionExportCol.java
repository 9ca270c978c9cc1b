// Stand-in, not the real class: a dimension column of an apply bill export, keeping its member ranges.
package kd.epm.eb.common.applybill.exportcol;

import java.util.List;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;

public class DimensionExportCol extends BaseExportCol {

    private List<DimensionMemberRange> dimRange;

    public DimensionExportCol(Object dimensionMemberRanges) {
        this.dimRange = (List<DimensionMemberRange>) dimensionMemberRanges;
    }

    public DimensionExportCol() {
    }

    public List<DimensionMemberRange> getDimRange() {
        return dimRange;
    }
}
