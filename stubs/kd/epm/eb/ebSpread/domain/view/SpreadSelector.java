// Stand-in, not the real class: only what this project calls, with plain defaults; serializable (a page caches its selection);
// keeps the rows and columns (from 0) of the selection's corners, getRect its range (A2:B3).
package kd.epm.eb.ebSpread.domain.view;

import java.util.List;

public class SpreadSelector implements java.io.Serializable {

    public SpreadSelector() {
    }

    private int startRow;
    private int startCol;
    private int endRow;
    private int endCol;

    public SpreadSelector(Object startrow, Object startcol, Object startrow2, Object startcol2) {
        this.startRow = ((Number) startrow).intValue();
        this.startCol = ((Number) startcol).intValue();
        this.endRow = ((Number) startrow2).intValue();
        this.endCol = ((Number) startcol2).intValue();
    }

    public int getStartRow() {
        return startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndCol() {
        return endCol;
    }

    public String getStartPosition() {
        return null;
    }

    public String getRect() {
        return kd.epm.eb.common.utils.ExcelUtils.xy2Pos(startCol, startRow) + ":" + kd.epm.eb.common.utils.ExcelUtils.xy2Pos(endCol, endRow);
    }

    public List<String> getRangePosition() {
        return null;
    }
}
