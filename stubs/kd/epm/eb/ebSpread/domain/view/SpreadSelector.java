// Stand-in, not the real class: only what this project calls, with plain defaults; serializable (a page caches its selection).
package kd.epm.eb.ebSpread.domain.view;

import java.util.List;

public class SpreadSelector implements java.io.Serializable {

    public SpreadSelector() {
    }

    public SpreadSelector(Object startrow, Object startcol, Object startrow2, Object startcol2) {
    }

    public int getStartRow() {
        return 0;
    }

    public int getEndRow() {
        return 0;
    }

    public int getStartCol() {
        return 0;
    }

    public int getEndCol() {
        return 0;
    }

    public String getStartPosition() {
        return null;
    }

    public String getRect() {
        return null;
    }

    public List<String> getRangePosition() {
        return null;
    }
}
