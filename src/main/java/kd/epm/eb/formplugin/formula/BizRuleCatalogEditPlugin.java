/*
 * Backs the edit dialog for a business-rule catalog. A new record is seeded with the model and
 * parent passed in by the opening form. Before a save, the number is checked unless the form was
 * opened in EDIT status. After a save whose validation succeeds, the saved primary keys go back to
 * the parent and the dialog closes. Records opened in EDIT status have their number field locked
 * once data is loaded.
 */
package kd.epm.eb.formplugin.formula;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.utils.CheckStringsUtil;

public class BizRuleCatalogEditPlugin extends AbstractBasePlugIn {
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {

            Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
            getModel().setValue("model", map.get("model"));
            getModel().setValue("parent", map.get("parent"));
        } else if (OperationStatus.EDIT.equals(status)) {

        }


        // Clearing the changed flag after seeding model and parent keeps those values set by code
        // from marking the new record as modified by the user.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        String key = ((FormOperate) e.getSource()).getOperateKey();
        // Only the save operation key is checked, and only outside EDIT status, because
        // afterLoadData locks the number field in that status.
        if ("save".equals(key) && !OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            if (!CheckStringsUtil.checkNumber(getModel().getValue("number").toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("编码仅允许由字母、数字和小数点构成，开头和结尾不允许以小数点和“..”存在。",
                        "BizRuleCatalogEditPlugin_0", "epm-eb-formplugin"));
                // Cancelling stops the save, so the record stays unsaved and the dialog stays open
                // for the user to correct the number.
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only the validation result is tested here; the list of successful primary keys is what
        // the parent receives as return data.
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        //成功保存后，关闭弹框，返回数据
        if (e.getSource() instanceof Save && isSuccess) {
            this.getView().returnDataToParent(ids);
            //关闭弹出页面
            this.getView().close();
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus()))
            this.getView().setEnable(false, "number");
    }
}
