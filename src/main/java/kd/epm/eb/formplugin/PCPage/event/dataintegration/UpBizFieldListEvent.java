/*
 * Event that passes PCPage listeners a list of combo items for business model fields, with a flag
 * that callers can set to mark it as raised during initialization.
 */
package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import java.util.List;

import kd.bos.form.field.ComboItem;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/*
 * 业务模型字段监听
 */
public class UpBizFieldListEvent extends PCPageEvent {

    private List<ComboItem> fieldList;

    private boolean isInit;

    public UpBizFieldListEvent(List<ComboItem> fieldList) {
        this.fieldList = fieldList;
    }

    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean init) {
        isInit = init;
    }

    public List<ComboItem> getFieldList() {
        return fieldList;
    }
}
