// Stand-in, not the real class: only what this project calls, with plain defaults; the variance analysis's spreadsheet
// (no spreadsheet engine): it keeps what is set and buildSpreadManager lays out one sheet: row 0 the column dimension's
// members over the scheme's analysis columns, row 1 (the scheme row) the columns' names (user object "index": the
// column's place in the scheme), from row 2 one row per member of the row dimension in its ranges (column 0 its name);
// the row and column members are the DiffCellDimMembers of those rows and columns. Serializable (a page caches it).
package kd.epm.eb.spread.template.spreadmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class DiffAnalyzeSpreadManager implements IDiffAnalyzeSpreadManager, java.io.Serializable {

    private Long modelid;
    private Long datasetid;
    private Long busmodelid;
    private DiffAnalyzeScheme scheme;
    private Dimension rowDimension;
    private Dimension colDimension;
    private List<Dimension> commonDimension = new ArrayList<>();
    private boolean hideEmptyRows;
    private String dataUnit;
    private int memberDisplayType;
    private final Map<String, Long> dimemsionViews = new HashMap<>();
    private transient IModelCacheHelper modelCacheHelper;
    private transient IMemberPermCache memberPerm;
    private Book ebook;
    private final List<DiffCellDimMember> rowCellDimMembers = new ArrayList<>();
    private final List<DiffCellDimMember> colCellDimMembers = new ArrayList<>();

    public DiffAnalyzeSpreadManager() {
    }

    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    public void setDiffAnalyzeScheme(DiffAnalyzeScheme scheme) {
        this.scheme = scheme;
    }

    public DiffAnalyzeScheme getDiffAnalyzeScheme() {
        return scheme;
    }

    public List<DiffCellDimMember> getRowCellDimMembers() {
        return rowCellDimMembers;
    }

    public List<DiffCellDimMember> getColCellDimMembers() {
        return colCellDimMembers;
    }

    public Dimension getColDimension() {
        return colDimension;
    }

    public void setColDimension(Dimension colDimension) {
        this.colDimension = colDimension;
    }

    public Dimension getRowDimension() {
        return rowDimension;
    }

    public void setRowDimension(Dimension initRowDimension) {
        this.rowDimension = initRowDimension;
    }

    public List<Dimension> getCommonDimension() {
        return commonDimension;
    }

    public void setCommonDimension(List commonDimension) {
        this.commonDimension = commonDimension == null ? new ArrayList<>() : commonDimension;
    }

    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelId) {
        this.modelid = modelId;
    }

    public Long getDatasetid() {
        return datasetid;
    }

    public void setDatasetid(long datasetId) {
        this.datasetid = datasetId;
    }

    public Long getBusmodelid() {
        return busmodelid;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
    }

    public boolean isHideEmptyRows() {
        return hideEmptyRows;
    }

    public void setHideEmptyRows(boolean hideEmptyRows) {
        this.hideEmptyRows = hideEmptyRows;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String newunit) {
        this.dataUnit = newunit;
    }

    public int getMemberDisplayType() {
        return memberDisplayType;
    }

    public void setMemberDisplayType(int memberDisplayType) {
        this.memberDisplayType = memberDisplayType;
    }

    public IEBook getEbook() {
        return ebook;
    }

    public int getSchemeRowIndex() {
        return 1;
    }

    public int getValueColStart() {
        return 1;
    }

    public void initSpreadManager(Long modelId, long datasetId, DiffAnalyzeScheme diffAnalyzeScheme) {
        this.modelid = modelId;
        this.datasetid = datasetId;
        this.scheme = diffAnalyzeScheme;
    }

    /** Lays out the sheet from the row and column dimensions and the scheme's columns (see the first line). */
    public void buildSpreadManager() {
        ebook = new Book();
        Sheet sheet = ebook.sheet;
        rowCellDimMembers.clear();
        colCellDimMembers.clear();
        List<DiffAnalyzeScheme.DiffAnalyzeColumn> columns = scheme == null || scheme.getAnalyzeColumns() == null ? new ArrayList<>() : scheme.getAnalyzeColumns();
        List<kd.epm.eb.common.cache.impl.Member> colMembers = colDimension == null ? new ArrayList<>() : members(colDimension);
        colCellDimMembers.add(null);
        int col = 1;
        for (kd.epm.eb.common.cache.impl.Member member : colMembers.isEmpty() ? java.util.Collections.<kd.epm.eb.common.cache.impl.Member>singletonList(null) : colMembers) {
            for (int i = 0; i < columns.size(); i++, col++) {
                if (member != null) {
                    sheet.getECell(0, col).setValue(member.getName());
                    colCellDimMembers.add(new DiffCellDimMember(colDimension.getNumber(), member.getNumber(), member.getLevel(), member.isLeaf(), null));
                }
                ECell schemeCell = sheet.getECell(1, col);
                schemeCell.setValue(columns.get(i).getDisplayName());
                schemeCell.setUserObject("index", i);
            }
        }
        rowCellDimMembers.add(null);
        rowCellDimMembers.add(null);
        int row = 2;
        for (kd.epm.eb.common.cache.impl.Member member : rowDimension == null ? new ArrayList<kd.epm.eb.common.cache.impl.Member>() : members(rowDimension)) {
            ECell cell = sheet.getECell(row++, 0);
            cell.setValue(member.getName());
            cell.setUserObject("dimnumber", rowDimension.getNumber());
            cell.setUserObject("memnumber", member.getNumber());
            DiffCellDimMember cellDimMember = new DiffCellDimMember(rowDimension.getNumber(), member.getNumber(), member.getLevel(), member.isLeaf(), null);
            cellDimMember.setGroupNodeType(member.isLeaf() ? 0 : 1);
            rowCellDimMembers.add(cellDimMember);
        }
    }

    /** The members of the dimension's members in their ranges, each once, in order. */
    private List<kd.epm.eb.common.cache.impl.Member> members(Dimension dimension) {
        List<kd.epm.eb.common.cache.impl.Member> found = new ArrayList<>();
        for (kd.epm.eb.common.model.Member member : dimension.getMembers()) {
            int range = member.getRange() == 0 ? kd.epm.eb.common.enums.RangeEnum.ONLY.getIndex() : member.getRange();
            for (kd.epm.eb.common.cache.impl.Member m : modelCacheHelper.getMemberSort(dimension.getNumber(), dimemsionViews.get(dimension.getNumber()), member.getNumber(), range)) {
                if (found.stream().noneMatch(f -> f.getNumber().equals(m.getNumber()))) {
                    found.add(m);
                }
            }
        }
        return found;
    }

    /** The book of the one sheet. */
    static class Book extends IEBook implements java.io.Serializable {
        final Sheet sheet = new Sheet();

        @Override
        public ISheet getSheet(int value) {
            return value == 0 ? sheet : null;
        }

        @Override
        public java.util.Iterator<ISheet> iterator() {
            return java.util.Collections.<ISheet>singletonList(sheet).iterator();
        }

        @Override
        public String toJsonWithRealRowCol() {
            List<List<Object>> values = new ArrayList<>();
            for (List<ECell> cells : sheet.table) {
                List<Object> line = new ArrayList<>();
                cells.forEach(c -> line.add(c == null ? null : c.getValue()));
                values.add(line);
            }
            return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(values);
        }
    }

    /** A sheet whose cells are kept in rows (a row is a list of cells by column). */
    static class Sheet implements ISheet, java.io.Serializable {
        final List<List<ECell>> table = new ArrayList<>();

        @Override
        public List<List<ECell>> getTable() {
            return table;
        }

        @Override
        public ECell getECellNotAdd(Object startRow, Object startCol) {
            int r = ((Number) startRow).intValue();
            int c = ((Number) startCol).intValue();
            return r < table.size() && c < table.get(r).size() ? table.get(r).get(c) : null;
        }

        @Override
        public ECell getECell(Object r, Object pos) {
            int row = ((Number) r).intValue();
            int col = ((Number) pos).intValue();
            while (table.size() <= row) {
                table.add(new ArrayList<>());
            }
            List<ECell> cells = table.get(row);
            while (cells.size() <= col) {
                cells.add(null);
            }
            if (cells.get(col) == null) {
                StyleCell cell = new StyleCell();
                cell.setRowAndCol(row, col);
                cells.set(col, cell);
            }
            return cells.get(col);
        }

        @Override
        public int getValueAreaRowStart() {
            return 2;
        }

        @Override
        public int getValueAreaColStart() {
            return 1;
        }

        @Override
        public int getRealMaxRows() {
            return table.size();
        }

        @Override
        public int getRealMaxCols() {
            return table.stream().mapToInt(List::size).max().orElse(0);
        }

        @Override
        public Object getSheetName() {
            return "Sheet1";
        }

        @Override
        public ISheet getDataSheet() {
            return this;
        }
    }
}
