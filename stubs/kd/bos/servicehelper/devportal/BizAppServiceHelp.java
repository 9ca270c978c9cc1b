// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.devportal;

import java.util.List;
import kd.bos.entity.devportal.AppMenuElement;

public class BizAppServiceHelp {

    public static List<AppMenuElement> getAllAppMenusByAppID(String appId) {
        return null;
    }
}
