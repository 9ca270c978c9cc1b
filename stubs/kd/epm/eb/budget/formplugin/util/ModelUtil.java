// Stand-in, not the real class: only what this project calls, with plain defaults; queryApp reads the view's app id.
package kd.epm.eb.budget.formplugin.util;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;

public class ModelUtil {

    public static List<QFilter> getModelFilter(Object view) {
        return null;
    }

    /** The app of the view (or of the nearest parent view with one): the constant of its app id. */
    public static ApplicationTypeEnum queryApp(Object view) {
        for (kd.bos.form.IFormView v = (kd.bos.form.IFormView) view; v != null; v = v.getParentView()) {
            String appId = v.getFormShowParameter().getAppId();
            for (ApplicationTypeEnum app : ApplicationTypeEnum.values()) {
                if (app.getAppnum().equalsIgnoreCase(appId)) {
                    return app;
                }
            }
        }
        return null;
    }
}
