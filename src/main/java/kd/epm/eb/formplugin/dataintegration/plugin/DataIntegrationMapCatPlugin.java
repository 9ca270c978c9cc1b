/*
 * Edits a mapping category. For a new record it copies parent and model from the caller's custom
 * parameters. Before binding it makes sure the name has text for the current language. After any
 * successful operation it closes the form.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class DataIntegrationMapCatPlugin extends AbstractBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        // 新增时，上级和体系从自定义参数中获取
        if (parameter.getStatus() == OperationStatus.ADDNEW){
           // parentid is converted through IDUtils.toLong, whereas modelid is cast directly, so
           // modelid must arrive as a Long or null or a ClassCastException is thrown.
           Long parentid = IDUtils.toLong(parameter.getCustomParam("parentid"));
            Long modelid = (Long) parameter.getCustomParam("modelid");
            this.getModel().setValue("parentid", parentid);
            this.getModel().setValue("modelid", modelid);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //多语言处理：只处理当前语言信息
        String langStr = RequestContext.get().getLang().toString();
        OrmLocaleValue nameOrmValue = (OrmLocaleValue) this.getModel().getValue("name");
        // When the name has values but none for the current language, its toString text is stored
        // under that language. This way the user sees a name instead of an empty field.
        if (nameOrmValue != null && !nameOrmValue.isEmpty()
                && StringUtils.isEmpty(nameOrmValue.get(langStr))) {
            nameOrmValue.setItem(langStr, nameOrmValue.toString());
        }
        this.getModel().setValue("name", nameOrmValue);
        // The change flag is reset after the write, so this language fix-up alone does not count
        // as an edit to the data.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Any successful operation closes the form, not only save. A null result or a failure
        // leaves the form open.
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            this.getView().close();
        }
    }
}
