// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

import java.util.List;

public class EvalPojo {

    private List evalStringList;

    public EvalPojo() {
    }

    public EvalPojo setEvalStringList(List evalStringList) {
        this.evalStringList = evalStringList;
        return this;
    }
    public List getEvalStringList() {
        return evalStringList;
    }

}
