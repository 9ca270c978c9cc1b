// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

public enum ExecAnalyseConstant {
    NOT_REMOVE_PAGE_DIMS, FIX_ROWS;

    public static java.util.Set<kd.epm.eb.common.execanalyse.AnalysePreColType> canClickRows;

    public boolean contains(String number) {
        return false;
    }
}
