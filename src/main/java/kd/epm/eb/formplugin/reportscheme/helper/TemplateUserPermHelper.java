package kd.epm.eb.formplugin.reportscheme.helper;

public class TemplateUserPermHelper {

    public static Object getAdminUserOrGroups(String userType, Long modelId) {
        return null;
    }
}
