// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class Donothing {

    public OperateOption getOption() {
        return null;
    }

    public String getOperateKey() {
        return null;
    }
}
