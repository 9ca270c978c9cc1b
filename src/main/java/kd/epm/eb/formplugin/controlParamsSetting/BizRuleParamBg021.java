/*
 * Keeps the userid field editable only while the smsswitch flag is on. The rule is applied once
 * when the form's data is created, through setDefaultValue, and again on every change of the flag.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class BizRuleParamBg021 extends EbParamPlugin {
    private static final String CAL_STOP_INFO = "smsswitch";
    private static final String USER_ID = "userid";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (CAL_STOP_INFO.equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // A new value that is not a Boolean leaves the field's state unchanged.
            if (newValue instanceof Boolean) {
                this.getView().setEnable((Boolean) newValue, USER_ID);
            }
        }
    }

    @Override
    protected void setDefaultValue() {

        Boolean value = (Boolean) this.getModel().getValue(CAL_STOP_INFO);
        this.getView().setEnable(value, USER_ID);
    }
}
