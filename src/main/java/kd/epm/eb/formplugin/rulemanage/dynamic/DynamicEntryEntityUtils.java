package kd.epm.eb.formplugin.rulemanage.dynamic;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * Opens the dynamic entry-grid page (DynamicEntryEntityPlugin); the grid description travels as
 * JSON in the custom parameters under its class name, where that page reads it back.
 */
public class DynamicEntryEntityUtils {

    public static final String FORM_ID = "eb_dynamic_entry_entity";

    /**
     * The form opens modal as a new page; closeCallBack receives the outcome, such as the selected
     * rows.
     */
    public static void openDynamicEntryEntity(IFormView formView, DynamicEntryEntityPojo dynamicEntryEntityPojo, CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(FORM_ID);
        formShowParameter.setParentPageId(formView.getPageId());
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(DynamicEntryEntityPojo.class.getName(), JsonUtils.getJsonString(dynamicEntryEntityPojo));
        formShowParameter.setCloseCallBack(closeCallBack);
        formView.showForm(formShowParameter);
    }
}
