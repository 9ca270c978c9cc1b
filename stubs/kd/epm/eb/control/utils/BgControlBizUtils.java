// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.utils;

import java.util.Collection;
import java.util.Date;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.impl.model.BgControlData;

public class BgControlBizUtils {

    public Collection<BizModel> queryModel(Date bizTime, boolean flag) {
        return null;
    }

    public Collection<BizModel> filterModel(Collection<BizModel> models, BgControlData controlData) {
        return null;
    }
}
