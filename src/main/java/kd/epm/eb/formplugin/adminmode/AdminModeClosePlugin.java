/*
 * Closes administrator mode for the model whose id comes from the form's "modelid" parameter. On
 * new data it fills title and content from the default close scheme, replacing the model number
 * and name placeholders. On OK it checks lengths, saves an announcement content record marked as
 * closing, and creates a notice from the saved record's id. The success message appears on the
 * parent view, and this view closes whether the save succeeds or fails.
 */
package kd.epm.eb.formplugin.adminmode;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.adminmode.PurposeTypeEnum;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.task.notice.ScheduleHelper;

/**
 * @description 关闭管理员模式
 */
public class AdminModeClosePlugin extends AbstractBasePlugin {

    private static final String BTN_OK = "btnok";
    /**
     * Used only to log a failed save.
     */
    private static final Log log = LogFactory.getLog(AdminModeClosePlugin.class);
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // With no default scheme, title and content are left empty.
        DynamicObject defaultScheme = getDefaultScheme();
        if (defaultScheme != null) {
            this.getModel().setValue("title", defaultScheme.getString("title"));
            String content = defaultScheme.getString("content");
            DynamicObject modelInfo = this.getModelInfo();
            // Placeholders are replaced only when the model is found; otherwise the literal
            // placeholder text stays. For example, "Model @model_number@" with shownumber "M01"
            // becomes "Model M01".
            if (content.contains("@model_number@") && modelInfo != null) {
                content = content.replace("@model_number@", modelInfo.getString("shownumber"));
            }
            if (content.contains("@model_name@") && modelInfo != null) {
                // A null localized name is replaced with an empty string.
                content = content.replace("@model_name@", modelInfo.getLocaleString("name").getLocaleValue() == null ? "" : modelInfo.getLocaleString("name").getLocaleValue());
            }
            this.getModel().setValue("content", content);
        }
    }

    /**
     * Reads the model by the id passed to the form, loading only id, name, number and shownumber.
     */
    public DynamicObject getModelInfo() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_model", "id,name,number,shownumber",
                new QFilter[]{new QFilter("id", "=", getModelId())});
        return dynamicObject;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            // A failed length check stops here without saving and leaves the form open.
            if (!AdminModelUtil.checkTitleAndContentLength(this.getView(), this.getModel())) {
                return;
            }
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_announcement_content");
            DynamicObject defaultScheme = getDefaultScheme();
            // With no default scheme, the record is saved without a scheme link.
            if (defaultScheme != null) {
                object.set("mntscheme", defaultScheme.getLong("id"));
            }
            object.set("model", getModelId());
            object.set("title", getModel().getValue("title"));
            object.set("content", getModel().getValue("content"));
            object.set("issendmessage", getModel().getValue("issendmessage"));
            object.set("pushtimeassistant", true);
            // The record is marked as a close announcement, with both push flags set.
            object.set("isclose", Boolean.TRUE);
            object.set("createrfield", getUserId());
            object.set("createdatefield", TimeServiceHelper.now());
            object.set("pushmessagecenter", true);
            DynamicObject[] dynamicObjects = new DynamicObject[]{object};
            try{
                Object[] save = SaveServiceHelper.save(dynamicObjects);
                // A notice is created only when the save returns a record, using that record's id
                // and the form's app id.
                if(save.length > 0){
                    ScheduleHelper.createNotice(object, ((DynamicObject)save[0]).getLong("id"), getView().getFormShowParameter().getAppId(), true, PurposeTypeEnum.OPERATION,null);
                }

                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("关闭管理员模式成功。", "AdminModeClosePlugin_0", "epm-eb-formplugin"));
            }catch(Exception e){
                log.error("close error:",e);
                throw new KDBizException(e.getMessage());
            }finally{
                this.getView().close();
            }

        }
    }

    @Override
    public Long getModelId() {
        // Casts the custom parameter to Long, so the caller must pass a Long.
        return (Long) this.getView().getFormShowParameter().getCustomParam("modelid");
    }

    /**
     * Picks the scheme numbered "defaultclose" with operation purpose and scheme type "1". Callers
     * check for a null result.
     */
    private DynamicObject getDefaultScheme() {
        QFilter filter = new QFilter("number", "=", "defaultclose");
        filter.and(new QFilter("purpose", "=", PurposeTypeEnum.OPERATION.getValue()));
        filter.and(new QFilter("schemetype", "=", "1"));
        return QueryServiceHelper.queryOne("eb_mntscheme", "id,title,content", new QFilter[]{filter});
    }
}
