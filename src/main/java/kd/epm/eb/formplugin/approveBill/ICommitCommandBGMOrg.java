/*
 * Lets an organisation commit collect its failure messages and then show them. addErrInoResult
 * turns each message into an Error-level entry of one OperationResult. showOperationResult then
 * serializes the whole result into the page cache under "operationresult". It opens the modal
 * "eb_confirm" form with the title, the first messages and a flag for whether there are more.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;

/**
 * Commit by organisation: the reasons an organisation can't be committed are gathered as errors
 * of one operation result and shown together in the confirm dialog (at most five, the rest in the
 * result list it opens from the page cache).
 */
public interface ICommitCommandBGMOrg {

    default void addErrInoResult(OperationResult result, String msg) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setMessage(msg);
        result.addErrorInfo(operateErrorInfo);
    }

    default void showOperationResult(String title, OperationResult result, IPageCache pageCache, IFormView formView) {
        List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        // Complex properties of the result are serialized as well as its simple ones.
        option.setIncludeComplexProperty(true);
        // The whole result is cached, not just the messages passed to the dialog, and it is stored
        // before the form is shown.
        pageCache.put("operationresult", DataEntitySerializer.serializerToString(result, option));
        List<String> errorMsg = new ArrayList<>(5);
        // Both bounds apply: with 3 errors the loop stops at 3, and with 8 errors it stops at 5.
        for (int i = 0; i < 5 && i < errorInfos.size(); i++) {
            errorMsg.add(errorInfos.get(i).getMessage());
        }
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("eb_confirm");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", title);
        parameters.setCustomParam("title", title);
        parameters.setCustomParam("errorMsg", errorMsg);
        // True only past five, e.g. 6 errors show 5 messages and set this flag; exactly 5 leaves
        // it false.
        parameters.setCustomParam("hasMore", errorInfos.size() > 5);
        formView.showForm(parameters);
    }
}
