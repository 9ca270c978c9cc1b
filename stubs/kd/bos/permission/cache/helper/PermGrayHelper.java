// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.permission.cache.helper;

import java.util.List;
import kd.bos.entity.AppInfo;
import kd.bos.form.FormConfig;

public class PermGrayHelper {

    public static AppInfo findGrayAppInfoById(String appId) {
        return null;
    }

    public static List<FormConfig> loadGrayFormConfigList(String appGroup) {
        return null;
    }
}
