// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.dimension;

import java.util.List;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;

public class BatchMembEntity {

    public BatchMembEntity() {
    }

    public List<RowColDimMember[]> getMemberRows() {
        return null;
    }

    public List<IDimension> getDimensions() {
        return null;
    }

    public List<List<FixReportSortDiminfoDto>> getSortInfoList() {
        return null;
    }

    public List<List<kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto>> getTotalRowFormatList() {
        return null;
    }

    public void addRow() {
    }

    public void delRows(Object rowIndexs) {
    }

    public void moveRow(Object rowIndexs, boolean flag) {
    }

    public void addDimension(Object longValue, Object string, Object string2, Object intValue, Object string3) {
    }
}
