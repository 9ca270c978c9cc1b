// Stand-in, not the real class: only what this project calls; the dimensions of a side (rows or columns) of an area and its
// partition rows: per row the members set for each dimension (RowColDimMember, in the dimensions' order), its sort and its
// total-row formats; rows are added, deleted and moved as a page's grid rows are; serializable (a page caches it).
package kd.epm.eb.spread.template.dimension;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;

public class BatchMembEntity implements java.io.Serializable {

    private final List<IDimension> dimensions = new ArrayList<>();
    private final List<RowColDimMember[]> memberRows = new ArrayList<>();
    private final List<List<FixReportSortDiminfoDto>> sortInfoList = new ArrayList<>();
    private final List<List<kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto>> totalRowFormatList = new ArrayList<>();

    public BatchMembEntity() {
    }

    public List<RowColDimMember[]> getMemberRows() {
        return memberRows;
    }

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    public List<List<FixReportSortDiminfoDto>> getSortInfoList() {
        return sortInfoList;
    }

    public List<List<kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto>> getTotalRowFormatList() {
        return totalRowFormatList;
    }

    public void addRow() {
        memberRows.add(new RowColDimMember[dimensions.size()]);
        sortInfoList.add(new ArrayList<>());
        totalRowFormatList.add(new ArrayList<>());
    }

    /** Deletes the rows of these indexes (int[]). */
    public void delRows(Object rowIndexs) {
        int[] rows = ((int[]) rowIndexs).clone();
        java.util.Arrays.sort(rows);
        for (int i = rows.length - 1; i >= 0; i--) {
            for (List<?> list : List.of(memberRows, sortInfoList, totalRowFormatList)) {
                if (rows[i] < list.size()) {
                    list.remove(rows[i]);
                }
            }
        }
    }

    /** Moves each of these rows (int[]) one up (flag) or down. */
    public void moveRow(Object rowIndexs, boolean isUp) {
        for (int row : (int[]) rowIndexs) {
            int to = isUp ? row - 1 : row + 1;
            for (List<?> list : List.of(memberRows, sortInfoList, totalRowFormatList)) {
                if (to >= 0 && to < list.size() && row < list.size()) {
                    java.util.Collections.swap(list, row, to);
                }
            }
        }
    }

    public void addDimension(Object id, Object number, Object name, Object dseq, Object memberModel) {
        dimensions.add(new DefaultDimension((Long) id, String.valueOf(name), String.valueOf(number), (Integer) dseq, (String) memberModel)); // id, number, name
    }
}
