package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.templateperm.UserTypeEnum;

public class TemplateUserPermHelper {

    /**
     * Ids of the model's administrators of the given user type (a user code or a user-group code):
     * they hold every template already, so the pickers leave them out. The model's admin is a user.
     */
    public static Set<Long> getAdminUserOrGroups(String userType, Long modelId) {
        Set<Long> ids = new HashSet<>(4);
        // A null or zero model, or any user type other than the user code, gives an empty set.
        // User groups never come back as admins here.
        if (modelId == null || modelId == 0L || !java.util.Objects.equals(UserTypeEnum.USER.getCode(), userType)) {
            return ids;
        }
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "admin", new QFilter("id", "=", modelId).toArray());
        // A missing model row, or an admin of 0, which means unset, adds nothing.
        if (model != null && model.getLong("admin") != 0L) {
            ids.add(model.getLong("admin"));
        }
        return ids;
    }
}
