// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class AbstractOperate {

    public String getOperateKey() {
        return null;
    }

    public OperateOption getOption() {
        return null;
    }
}
