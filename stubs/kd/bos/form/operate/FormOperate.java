// Stand-in, not the real class: an operation of a form with its key and type (the runner makes one per op:<key> event).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate extends AbstractOperate {
    private String operateKey;
    private String type;
    private OperateOption option = OperateOption.create();

    public FormOperate() {
    }

    public FormOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    private ListSelectedRowCollection listSelectedData;

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    private final java.util.Map<String, Object> parameter = new java.util.HashMap<>();

    public java.util.Map<String, Object> getParameter() {
        return parameter;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
