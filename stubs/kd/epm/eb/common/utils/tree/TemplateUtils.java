// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.tree;

public class TemplateUtils {

    public static String getTemplateNumberByReportProcessId(Long reportProcessId) {
        return null;
    }
}
