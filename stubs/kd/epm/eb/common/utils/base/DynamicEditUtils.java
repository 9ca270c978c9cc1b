// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import kd.bos.form.CloseCallBack;
import kd.epm.eb.common.pojo.DynamicEditPojo;

public class DynamicEditUtils {

    public static void open(Object view, DynamicEditPojo dynamicEditPojo, CloseCallBack closeCallBack) {
    }
}
