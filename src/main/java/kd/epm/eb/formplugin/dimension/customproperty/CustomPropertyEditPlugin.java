/*
 * Backs the form that creates or edits a custom property of a dimension within a model. On a new
 * record it takes the dimension and model ids passed by the opening form, fills them in and
 * assigns the next sequence number. Before a save it checks that the code and name are valid and
 * not already used in the same model, then stamps the modifier, time and a new version id. After a
 * successful save it hands the saved id back to the opening form and closes.
 */
package kd.epm.eb.formplugin.dimension.customproperty;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class CustomPropertyEditPlugin extends AbstractBasePlugin  {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both ids arrive as string custom parameters, so the caller must pass them under the keys
        // "dimensionId" and "model".
        IFormView iFormView = getView();
        String dimensionId = (String)iFormView.getFormShowParameter().getCustomParam("dimensionId");
        String modelId =(String)iFormView.getFormShowParameter().getCustomParam("model");

        // Without both ids the record cannot be bound, so code and name are disabled and the rest
        // of the setup is skipped; the save check on model and dimension then blocks saving.
        if(StringUtils.isEmpty(dimensionId) || StringUtils.isEmpty(modelId)){
            iFormView.showTipNotification(ResManager.loadKDString("体系或维度不存在，请返回后重试。","CustomPropertyEditPlugin_0", "epm-eb-formplugin"));
            iFormView.setEnable(false,"number","name");
            return;
        }

        getPageCache().put("dimensionId",dimensionId);
        getPageCache().put("modelId",modelId);
        getModel().setValue("dimension",dimensionId);
        getModel().setValue("model",modelId);

        // Parsing assumes the parameters hold numeric ids; the empty check above only rules out
        // missing values.
        int maxdseq = DimensionPropertyServiceHelper.getInstance().getMaxSeq(Long.parseLong(modelId),Long.parseLong(dimensionId));

        // The new property goes after the existing ones, for example a highest sequence of 4 gives
        // 5.
        getModel().setValue("dseq",maxdseq+1);
        getModel().setValue("source","0");

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();

        // Each check cancels the save and stops at the first failure, so the user sees one message
        // at a time, in this order: model and dimension, code format, code uniqueness, name
        // present, name uniqueness.
        if ("save".equals(opType)) {
            DynamicObject model = (DynamicObject) getModel().getValue("model");
            DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
            if (model == null || dimension == null) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("读取体系和维度失败，请返回后重试。","CustomPropertyEditPlugin_1", "epm-eb-formplugin"));
                return;
            }

            String number = (String) getModel().getValue("number");
            if (!CheckStringsUtil.checkAllowNumStart(number)) {
                getView().showTipNotification(ResManager.loadKDString("编码仅允许包含半角数字、半角字母。","CustomPropertyEditPlugin_2", "epm-eb-formplugin"), Integer.valueOf(5000));
                args.setCancel(true);
                return;
            }

            String msgNumber = check("number",model);

            if (StringUtils.isNotEmpty(msgNumber)) {
                getView().showTipNotification(msgNumber);
                args.setCancel(true);
                return;
            }

            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
            // This check must run before the name uniqueness check, which trims the locale value
            // and relies on it being present.
            if (StringUtils.isEmpty(name.getLocaleValue())) {
                getView().showTipNotification(ResManager.loadKDString("请输入名称。", "OrganizationViewEditPlugin_45", "epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }

            String msgName = check("name",model);

            if (StringUtils.isNotEmpty(msgName)) {
                getView().showTipNotification(msgName);
                args.setCancel(true);
                return;
            }

            // The audit fields and a fresh global id as version are set only once every check has
            // passed.
            getModel().setValue("modifier", UserUtils.getUserId());
            getModel().setValue("modifydate", TimeServiceHelper.now());
            getModel().setValue("version", DBServiceHelper.genGlobalLongId());

        }
        if ("close".equals(opType)) {
            // Clearing the changed flag lets the form close without treating the unsaved edits as
            // changes to keep.
            getModel().setDataChanged(false);
        }

    }


    /**
     * 检查编码或者名称，同一体系下是否有编码或名称已经存在
     *
     */
    private String check(String field,    DynamicObject model){

        // The filter is scoped to the model, not the dimension, so a code or name clashes with any
        // property of any dimension in the same model.
        QFBuilder builder = new QFBuilder();
        builder.add("model","=",model.get("id"));
        
        if("number".equals(field)){
            String number = (String) getModel().getValue("number");

            builder.add("number","=",number);

        }else if("name".equals(field)){
            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
            // The name is compared trimmed, while the code above is compared exactly as entered.
            builder.add("name","=",name.getLocaleValue().trim());
        }
        

        Object id = getModel().getValue("id");
        // A Long id means an existing record is being edited, so that record is excluded and it
        // does not clash with itself.
        if (id instanceof Long) {
            builder.add(new QFilter("id", "!=", id));
        }
        
        DynamicObject cusProperty = QueryServiceHelper.queryOne("eb_customproperty","id, dimension.number, dimension.name" ,builder.toArray());

        if(cusProperty != null){
            if("number".equals(field)){
                // The message names the dimension of the clashing property, which may differ from
                // the one being edited.
                return ResManager.loadResFormat("%1维度已存在相同编码的自定义属性。", "CustomPropertyEditPlugin_5", "epm-eb-formplugin", new Object[]{cusProperty.getString("dimension.name")});

            }else{
                return ResManager.loadResFormat("“%1”维度下已存在相同名称的自定义属性。","CustomPropertyEditPlugin_6", "epm-eb-formplugin", new Object[]{cusProperty.getString("dimension.name")});
            }
        }else{
            // An empty string tells the caller there is no clash.
            return "";
        }

    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();

        // Only a successful save with at least one saved id returns the first id as text to the
        // parent and closes the form.
        if(e.getSource()instanceof Save && isSuccess && ids.size()>0){
            getView().returnDataToParent(String.valueOf(ids.get(0)));
            getView().close();
        }
    }
    @Override
    public Long getModelId() {
        // Assumes the model field is filled; it reads the id of the referenced model record.
        return IDUtils.toLong(((DynamicObject) this.getModel().getValue("model")).get("id"));
    }

}
