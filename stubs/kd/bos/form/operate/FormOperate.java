// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate {

    public String getType() {
        return null;
    }

    public String getOperateKey() {
        return null;
    }

    public OperateOption getOption() {
        return null;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return null;
    }

    public Object getParameter() {
        return null;
    }

    public void setOption(OperateOption option) {
    }
}
