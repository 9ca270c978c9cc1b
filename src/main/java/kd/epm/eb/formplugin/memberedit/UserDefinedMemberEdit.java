/*
 * Edits members of the user-defined dimension on top of the base member editor, using the
 * epm_userdefinedmembertree tree type. Storage type and data type fields are hidden when isBGMD()
 * holds, on both new and loaded data.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.EventObject;
import java.util.Map;

public class UserDefinedMemberEdit extends DimensionMemberBaseEdit {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        hiddenFields();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        hiddenFields();
    }

    @Override
    protected String getTreeModelType() {
        return "epm_userdefinedmembertree";
    }

    @Override
    protected void setContinueAddDefaultValue(Map<String, Object> temp) {
        super.setContinueAddDefaultValue(temp);
        // Besides the base defaults, datatype is also copied from temp into the new entry.
        this.getModel().setValue("datatype", temp.get("datatype"));
    }

    private void hiddenFields() {
        if (isBGMD()) {
            this.getView().setVisible(Boolean.FALSE, "storagetype", "datatype");
        }
    }
}
