/*
 * Enables the reportexportpage field only while the reportexportbatchexec flag is on. The rule is
 * set once on new data through setDefaultValue and again on each change of the flag.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class BizRuleParamBg043 extends EbParamPlugin {
    private static final String BATCH_EXECUTE = "reportexportbatchexec";
    private static final String EXPORT_PAGE = "reportexportpage";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (BATCH_EXECUTE.equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Only Boolean new values are applied, and any other value leaves the page field as it
            // was.
            if (newValue instanceof Boolean) {
                this.getView().setEnable((Boolean) newValue, EXPORT_PAGE);
            }
        }
    }

    @Override
    protected void setDefaultValue() {

        Boolean value = (Boolean) this.getModel().getValue(BATCH_EXECUTE);
        this.getView().setEnable(value, EXPORT_PAGE);
    }
}
