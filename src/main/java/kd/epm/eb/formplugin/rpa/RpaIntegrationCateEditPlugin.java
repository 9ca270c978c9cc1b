/*
 * Backs the edit form for an RPA integration category, which is a node in a tree of categories
 * under a model. When a record is created, the model, parent, parent name and sequence come from
 * the custom parameters the opener passes. When a record is loaded, the parent's name is copied
 * into a display field. A save is checked in order for number format, number uniqueness within the
 * model and a non-empty name, and the first failure cancels it. A successful save hands the saved
 * keys back to the opener and closes the form.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.rpa.dao.RpaIntegrationCateDao;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class RpaIntegrationCateEditPlugin extends AbstractBasePlugin {

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Parent is a basedata reference. The parentname field is filled only when a parent is
        // set, so a category without a parent keeps parentname as it was loaded.
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        if (null != parent) {
            this.getModel().setValue("parentname", parent.getString("name"));
        }
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opener supplies "model" and "parent" as custom parameters, and each is converted
        // with IDUtils.toLong before use.
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Long modelId = IDUtils.toLong(map.get("model"));
        Long parentId = IDUtils.toLong(map.get("parent"));
        this.getModel().setValue("model", modelId);
        // Parent, parent name and sequence are filled only for a non-empty parent id; otherwise
        // only the model is set.
        if (IDUtils.isNotEmptyLong(parentId)) {
            DynamicObject dy = RpaIntegrationCateDao.getInstance().load(parentId);
            this.getModel().setValue("parent", parentId);
            // If the parent cannot be loaded, the parent id is still written and parentname
            // becomes null.
            this.getModel().setValue("parentname", dy != null ? dy.getString("name") : null);
            // 查询当前节点下，最大序号，排列在末尾
            int seq = RpaIntegrationCateDao.getInstance().getCurNodeSequence(modelId, parentId);
            this.getModel().setValue("sequence", seq);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 避免关闭时弹出保存提示框
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opType = formOperate.getType();
        // Only the "save" operation is validated here; any other operation type passes through
        // untouched.
        if ("save".equals(opType)) {
            // 判断编码是否符合规则
            String number = (String) this.getModel().getValue("number");
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            // The format check runs before the duplicate check, so a badly formed number is
            // rejected without the DAO lookup.
            if(!CheckStringsUtil.check(number)){
                this.getView().showTipNotification(ResManager.loadKDString("编码只能由半角数字和半角字母组成，且不得以数字开头，请修改后重试。", "RpaIntegrationCateEditPlugin_0", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }

            // 判断编码是否重复
            if(RpaIntegrationCateDao.getInstance().checkNumberExisted(IDUtils.toLong(this.getModel().getValue("id")), model.getLong("id"), number)){
                this.getView().showErrorNotification(ResManager.loadKDString("目录编码不能重复。","RpaIntegrationCateEditPlugin_1", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("name");
            // Name is multilingual, and only the value for the current locale is checked for
            // emptiness.
            if(StringUtils.isEmpty(name.getLocaleValue())){
                this.getView().showTipNotification(ResManager.loadKDString("请输入名称。", "RpaIntegrationCateEditPlugin_2", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }



        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // The form is closed only when the source is a Save and validation succeeded. The full
        // list of successful primary keys goes back to the opener, not a single id.
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();

        if (e.getSource() instanceof Save) {
            if (isSuccess) {
                this.getView().returnDataToParent(ids);
                this.getView().close();
            }
        }
    }

}
