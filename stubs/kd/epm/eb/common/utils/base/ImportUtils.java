// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import kd.bos.form.CloseCallBack;
import kd.epm.eb.common.pojo.ImportPojo;

public class ImportUtils {

    public static void open(Object view, ImportPojo importPojo, CloseCallBack closeCallBack) {
    }
}
