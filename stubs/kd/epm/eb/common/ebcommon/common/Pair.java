// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.common;

import java.math.BigDecimal;
import java.util.List;
import org.apache.poi.ss.usermodel.CellStyle;

public class Pair<K, V> {

    public Object p1;

    public Object p2;

    public static Pair<List<Integer>, List<Integer>> onePair(List disableRows, List disableCols) {
        return null;
    }

    public static Pair onePair(boolean flag, List returnDatas) {
        return null;
    }

    public static Object onePair(Object object, String account) {
        return null;
    }

    public static Object onePair(CellStyle numberCellStyle, BigDecimal budget) {
        return null;
    }
}
