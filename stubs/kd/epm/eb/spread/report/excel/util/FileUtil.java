// Stand-in, not the real class: only what this project calls; filterSpecialCharacter puts the replacement in place of each
// character that a file or sheet name may not hold (\ / : * ? " < > | [ ]).
package kd.epm.eb.spread.report.excel.util;

public class FileUtil {

    public static String filterSpecialCharacter(String baseSheetName, String replacement) {
        return baseSheetName == null ? null : baseSheetName.replaceAll("[\\\\/:*?\"<>|\\[\\]]", java.util.regex.Matcher.quoteReplacement(replacement));
    }
}
