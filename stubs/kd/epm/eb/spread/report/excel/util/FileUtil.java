// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.report.excel.util;

public class FileUtil {

    public static String filterSpecialCharacter(String baseSheetName, String string) {
        return null;
    }
}
