/*
 * Opens the batch edit form as a modal child of the given view, with the pojo passed as a custom
 * parameter and the caller's callback receiving the result when it closes.
 */
package kd.epm.eb.formplugin.batchmodify;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.BatchModifyPojo;
import kd.epm.eb.common.utils.base.KdUtils;

public class BatchModifyUtils {

    public static final String BATCH_MODIFY_CLOSE_CALL_BACK_KEY = "BATCH_MODIFY_CLOSE_CALL_BACK_KEY";

    public static void openDynamicEntryEntity(IFormView currentFormView, BatchModifyPojo batchModifyPojo, CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(BatchModifyPlugin.eb_batch_modify);
        formShowParameter.setParentPageId(currentFormView.getPageId());
        // ADDNEW status makes the form run its new-data step, which is where
        // BatchModifyPlugin.afterCreateNewData reads the pojo.
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(closeCallBack);
        KdUtils.setCustomParam(formShowParameter,batchModifyPojo);
        currentFormView.showForm(formShowParameter);
    }
}
