// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.afix.multisetting;

import java.util.List;
import java.util.Set;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.spread.template.partition.RowColPartition;

public class MultiAreaSetting implements IMultiAreaSetting {

    public MultiAreaSetting() {
    }

    public static class FloatInfo {

        public FloatInfo() {
        }

        public List<FixReportTotalTitleFormatDto> getTotalRowFormatInfos() {
            return null;
        }

        public int getRowEnd_offset() {
            return 0;
        }

        public int getRow_offset() {
            return 0;
        }

        public int getRangeType() {
            return 0;
        }

        public RowColPartition getPartition() {
            return null;
        }

        public List<FixReportSortDiminfoDto> getTotalRowSortInfos() {
            return null;
        }

        public int getCol_offset() {
            return 0;
        }

        public int getColEnd_offset() {
            return 0;
        }

        public Set<Integer> getLockCols() {
            return null;
        }

        public void setLockCols(Object lockCols) {
        }

        public Object isFilterTopItems() {
            return null;
        }

        public void setRow_offset(Object value) {
        }

        public void setRowEnd_offset(Object value) {
        }

        public void setCol_offset(int value) {
        }

        public void setColEnd_offset(int rowCount) {
        }

        public void setRangeType(int value) {
        }

        public void setFilterTopItems(Object booleanValue) {
        }

        public void setTotalRowSortInfos(List sortInfos) {
        }

        public void setTotalRowFormatInfos(List formatInfos) {
        }

        public void setPartition(RowColPartition partition) {
        }
    }
}
