package kd.epm.eb.formplugin.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors WhiteListCheck gathers: one line per error in validateStr (split by "\r\n"), and the
 * entry row of each error at the same position in rowIndexes (-1 for errors of the whole object).
 */
public class CheckResult {

    public StringBuilder validateStr = new StringBuilder();

    public List<Integer> rowIndexes = new ArrayList<>();

    public CheckResult() {
    }

    public void append(String check, int rowIndex) {
        // Every error ends with CRLF. Line i of the text pairs with rowIndexes entry i, so both
        // must always be appended together.
        validateStr.append(check).append("\r\n");
        rowIndexes.add(rowIndex);
    }
}
