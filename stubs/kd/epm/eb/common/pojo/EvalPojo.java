// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.List;

public class EvalPojo {

    public EvalPojo() {
    }

    public EvalPojo setEvalStringList(List evalStringList) {
        return this;
    }
}
