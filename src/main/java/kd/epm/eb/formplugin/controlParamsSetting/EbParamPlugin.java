/*
 * Gives subclasses a single hook, setDefaultValue, that runs right after the parent's new-data
 * handling so they can set initial field states.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.EventObject;

import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;

public class EbParamPlugin extends ParamSetEditOperation {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultValue();
    }

    protected void setDefaultValue() {
        //由子类设置默认值
    }
}
