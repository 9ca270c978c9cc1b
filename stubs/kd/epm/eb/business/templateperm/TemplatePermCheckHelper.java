// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.templateperm;

public class TemplatePermCheckHelper {

    public static boolean checkUserOrUserGroupTemplatePerm(Long modelId, Long userId, long templateid, long entityId, Object reportOrTaskIdLong) {
        return false;
    }
}
