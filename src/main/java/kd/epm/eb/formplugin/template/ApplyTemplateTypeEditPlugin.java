/*
 * Backs the edit form for a template category. When a record is created, it copies the model and
 * parent from the form's custom parameters. When the form is opened with no parent, the number
 * field is locked. Saving a new record first checks the number's format and whether it is unique
 * within the model, then gives the record the next sequence among its siblings. After a successful
 * save, the saved primary keys go back to the calling form and the dialog closes.
 */
package kd.epm.eb.formplugin.template;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 模版分类编辑页面
 *
 */
public class ApplyTemplateTypeEditPlugin extends AbstractBasePlugIn {

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);

        Map<String, Object> customParams =
                this.getView().getFormShowParameter().getCustomParams();

        // A missing "parent" parameter means the number field cannot be edited, whether the record
        // is new or existing.
        if (customParams.get("parent") == null) {

            this.getView().setEnable(false, "number");

        }

    }

    /**
     * 创建初始化数据
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get("model");
        Object objParent = map.get("parent");
        this.getModel().setValue("model", objModel);
        // A parent of the string "0" leaves the parent field empty. A null parent still reaches
        // setValue, with null.
        if(!"0".equals(objParent)) {
            this.getModel().setValue("parent", objParent);
            if(objModel == null || objParent == null) {
                return ;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        IDataModel model = this.getModel();
        super.beforeDoOperation(evt);
        String type = ((AbstractOperate) evt.getSource()).getOperateKey();
        // Only new records (id 0) are validated and renumbered, so editing an existing category
        // keeps its sequence.
        if (type.equals("save") && (model.getDataEntity().getLong("id") == 0)) {
            // validate() returns true when it has shown a tip, so true here means the save is
            // cancelled.
            if (validate()) {
                evt.setCancel(true);
                return;
            }
            String parentId = model.getDataEntity().getString("parent_id");
            // Sequence is taken from siblings in the same model under the same parent.
            int seq = getCurNodeSequence(model.getDataEntity().getString("model.id"),parentId);
            this.getModel().setValue("sequence", seq);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The parent form gets the ids only when validation passed and the operation was a Save.
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (e.getSource() instanceof Save && issuccess) {
            this.getView().returnDataToParent(ids);
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

    }

    /**
     * 取同一体系、同一上级下的最大序号加一，没有则为 1
     * @param modelId
     * @param parentId
     * @return
     */
    private int getCurNodeSequence(String modelId,String parentId) {
    	QFilter model = new QFilter("model", "=", IDUtils.toLong(modelId));
    	QFilter parent = new QFilter("parent", "=", IDUtils.toLong(parentId));
		QFilter[] filters = new QFilter[] {model,parent};
		int result = 0;
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
    			this.getModel().getDataEntity().getDataEntityType().getName(),"sequence",filters,"sequence desc");
    	// Example: siblings with sequences 1, 3 and 4 give 4 + 1 = 5. A parent with no children
    	// gives 1.
    	if(dcs != null && dcs.size()>0){
    		result = dcs.stream().map(v->{
    			return v.getInt("sequence");
    		}).max((a,b)->{return a>b?1:-1;}).get();
    		result ++;
    	}else{
    		result = 1;
    	}
    	return result;
    }


    private boolean validate() { // 校验编码
        String tip = validateNumber();
        if (tip.length() > 0) {
            this.getView().showTipNotification(tip);
            return true;
        }
        return false;
    }

    /**
     * Collects every problem into one message, and an empty result means the number is valid. The
     * format message and the duplicate message can both appear.
     */
    private String validateNumber() {
        StringBuilder msg = new StringBuilder();
        DynamicObject dot = getModel().getDataEntity();
        String numberCheck = NumberCheckUtils.checkNumberRule(dot.getString("number"));
        if (StringUtils.isNotEmpty(numberCheck)) {
            msg.append(numberCheck);
        }
        QFilter filter1 = new QFilter("number", "=", dot.getString("number"));
        // Uniqueness is checked only within the same model, so two models may share a number.
        QFilter filter3 = new QFilter("model", "=", dot.getLong("model.id"));
        QFilter[] qFilters1 = { filter1, filter3};
        boolean isExist = NumberCheckUtils.checkNumberExist(getModel().getDataEntity().getDataEntityType().getName(), qFilters1, dot.getLong("id"));
        if (isExist) {
            msg.append(ResManager.loadKDString("当前体系已存在相同编码的模板分类，请修改后重试。", "ApplyTemplateTypeEditPlugin_0", "epm-eb-formplugin"));
        }
        return msg.toString();
    }
}
