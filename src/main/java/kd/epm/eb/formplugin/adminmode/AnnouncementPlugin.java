/*
 * Drives a form for writing an announcement for a model, passed in as the modelid parameter, based
 * on a maintenance scheme. On a new form it fills the fields from the execution plan named by the
 * planid parameter, or else from the scheme numbered default, and swaps model placeholders in the
 * content. The scheme picker lists only operation-purpose schemes of type 1. btn_save opens a
 * modal page for a scheme number and name, and its close callback saves the current fields as a
 * new scheme. btnok checks the schedule, saves the announcement content, creates the notice, logs
 * the save and closes the form.
 */
package kd.epm.eb.formplugin.adminmode;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.adminmode.PurposeTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.task.notice.ScheduleHelper;

/**
 * Form plugin that also listens for F7 selection on the scheme field, so it can filter the schemes
 * offered there.
 */
public class AnnouncementPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_OK = "btnok";
    /**
     * Action id that ties the modal opened by openAnnouncementAddPage to the branch in
     * closedCallBack; both must use the same string.
     */
    private static final String ANNOUNCEMENTADDCLOSECALLBACK_EB = "announcementaddclosecallback_eb";
    /**
     * Holds the scheme last reloaded when the user picked one in the mntscheme field; only
     * propertyChanged writes it.
     */
    private DynamicObject mntScheme;
    private static final Log log = LogFactory.getLog(AnnouncementPlugin.class);

    public AnnouncementPlugin() {
    }

    public void initialize() {
        super.initialize();
    }

    /**
     * Registers clicks for both buttons and the F7 hook on mntscheme; without the hook the picker
     * would list every scheme.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_save", "btnok"});
        BasedataEdit modelBaseDate = (BasedataEdit)this.getView().getControl("mntscheme");
        modelBaseDate.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Hides the scheme numbered defaultclose and keeps only operation-purpose schemes with
        // schemetype 1, the same type saveMntScheme gives new schemes.
        if (beforeF7SelectEvent.getProperty().getName().equals("mntscheme")) {
            QFilter filter = new QFilter("number", "!=", "defaultclose");
            filter.and("purpose", "=", PurposeTypeEnum.OPERATION.getValue());
            filter.and("schemetype", "=", "1");
            beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(filter));
        }

    }

    /**
     * Fills the form from getDefaultScheme, which may return null and leave the fields empty, then
     * stops both date pickers from going before the current time.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject defaultScheme = this.getDefaultScheme();
        if (defaultScheme != null) {
            this.refreshViewByScheme(defaultScheme);
        }

        DateTimeEdit dateTimeEdit = (DateTimeEdit)this.getControl("starttime");
        if (dateTimeEdit != null) {
            dateTimeEdit.setMinDate(TimeServiceHelper.now());
            // Marks starttime as the start of a range tied to endtime, so the picker can keep the
            // two dates in order.
            dateTimeEdit.setIsStartDate(true);
            dateTimeEdit.setRelatedDate("endtime");
        }

        DateTimeEdit endTimeEdit = (DateTimeEdit)this.getControl("endtime");
        if (endTimeEdit != null) {
            endTimeEdit.setMinDate(TimeServiceHelper.now());
        }

    }

    /**
     * Copies a scheme's id, title, content and push flags into the model, then runs switchTimeSet
     * with the instantpush flag, which resets the schedule fields instead of copying them.
     */
    private void refreshViewByScheme(DynamicObject defaultScheme) {
        this.getModel().setValue("mntscheme", defaultScheme.getString("id"));
        this.getModel().setValue("title", defaultScheme.getString("title"));
        ILocaleString contentString = defaultScheme.getLocaleString("content");
        DynamicObject modelInfo = this.getModelInfo();
        String content = contentString.getLocaleValue();
        // Placeholders are replaced only when the model record loads; if it does not, the
        // @model_number@ and @model_name@ tokens stay in the text as they are.
        if (content.contains("@model_number@") && modelInfo != null) {
            content = content.replace("@model_number@", modelInfo.getString("shownumber"));
        }

        String name;
        if (content.contains("@model_name@") && modelInfo != null) {
            name = modelInfo.getLocaleString("name").getLocaleValue();
            // A model without a localized name gets an empty string, so the token is removed
            // rather than replaced by the word null.
            content = content.replace("@model_name@", name == null ? "" : name);
        }

        contentString.setLocaleValue(content);
        this.getModel().setValue("content", contentString);
        this.getModel().setValue("pushmessagecenter", defaultScheme.getBoolean("pushmessagecenter"));
        this.getModel().setValue("pushtimeassistant", defaultScheme.getBoolean("pushtimeassistant"));
        this.getModel().setValue("instantpush", defaultScheme.getBoolean("instantpush"));
        this.switchTimeSet(defaultScheme.getBoolean("instantpush"));
    }

    /**
     * Both buttons first check the title and content length and stop on failure. btn_save only
     * opens the scheme naming page, while btnok saves the announcement itself.
     */
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button)evt.getSource()).getKey();
        switch (key) {
            case "btn_save":
                if (AdminModelUtil.checkTitleAndContentLength(this.getView(), this.getModel())) {
                    this.openAnnouncementAddPage();
                }
                break;
            case "btnok":
                if (AdminModelUtil.checkTitleAndContentLength(this.getView(), this.getModel())) {
                    this.saveAnouncementContent(this.getSchemeId(), this.getModelId());
                }
                break;
        }

    }

    /**
     * Expects the opener to pass modelid as a Long; the cast fails on any other type, and a
     * missing parameter gives null.
     */
    public Long getModelId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (Long)formShowParameter.getCustomParam("modelid");
    }

    /**
     * Loads only name, number and shownumber through the cache and returns null when no epm_model
     * matches the id.
     */
    public DynamicObject getModelInfo() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_model", "name,number,shownumber", new QFilter[]{new QFilter("id", "=", this.getModelId())});
        return dynamicObject;
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * Selecting a scheme applies it, setting title, content and push settings, and resetting the
     * schedule fields through switchTimeSet.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Reads only the first entry of the change set, so it handles single-value edits.
        ChangeData changeData = changeSet[0];
        Object propValue = changeData.getNewValue();
        // A scheme selection is reloaded in full from eb_mntscheme and applied to the form.
        if ("mntscheme".equals(name) && propValue instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject)propValue;
            Long id = (Long)obj.get("id");
            // Reloads the full scheme by id, since the picked value may not carry all the fields
            // refreshViewByScheme reads.
            this.mntScheme = BusinessDataServiceHelper.loadSingle(id, "eb_mntscheme");
            if (this.mntScheme != null) {
                this.refreshViewByScheme(this.mntScheme);
            }
        }

        // The toggled instantpush value decides the schedule state.
        if ("instantpush".equals(name) && propValue != null) {
            Boolean value = (Boolean)propValue;
            this.switchTimeSet(value);
        }

    }

    /**
     * A true argument means instant push: start, end and remind are cleared and the schedule panel
     * is disabled. A false argument enables the panel, sets remind to 1 and sets a start time that
     * passes the 10-minute check in saveAnouncementContent with one minute to spare.
     */
    private void switchTimeSet(Boolean invisible) {
        if (invisible) {
            this.getModel().setValue("starttime", (Object)null);
            this.getModel().setValue("endtime", (Object)null);
            this.getModel().setValue("remind", (Object)null);
        } else {
            // default start time is 11 minutes from now
            this.getModel().setValue("starttime", new Date(TimeServiceHelper.now().getTime() + 660000L));
            this.getModel().setValue("endtime", (Object)null);
            this.getModel().setValue("remind", 1);
        }

        this.getView().setEnable(!invisible, new String[]{"flexpanelap3"});
    }

    /**
     * Returns null when no scheme is selected, and saveAnouncementContent then saves nothing.
     */
    private Long getSchemeId() {
        DynamicObject object = (DynamicObject)this.getModel().getValue("mntscheme");
        return object != null ? object.getLong("id") : null;
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // The modal returns its number and name as a serialized string; a null return, such as
        // from a page closed without data, saves nothing.
        if ("announcementaddclosecallback_eb".equals(key)) {
            Object returndata = closedCallBackEvent.getReturnData();
            if (returndata != null) {
                Map<String, Object> returnObj = (Map)ObjectSerialUtil.deSerializedBytes((String)returndata);
                this.saveMntScheme(returnObj);
            }
        }

    }

    /**
     * Opens eb_announcement_add as a modal child of this page, so closedCallBack receives its
     * result under the shared action id.
     */
    private void openAnnouncementAddPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        CloseCallBack closeCallBack = new CloseCallBack(this, "announcementaddclosecallback_eb");
        formShowParameter.setFormId("eb_announcement_add");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds a new enabled eb_mntscheme from the returned number and name plus the form's current
     * title, content, push and schedule values, fixing purpose and schemetype to "1".
     */
    private void saveMntScheme(Map<String, Object> map) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_mntscheme");
        object.set("number", map.get("number"));
        object.set("name", map.get("name"));
        object.set("purpose", "1");
        object.set("able", true);
        object.set("title", this.getModel().getValue("title"));
        object.set("content", this.getModel().getValue("content"));
        object.set("pushmessagecenter", this.getModel().getValue("pushmessagecenter"));
        object.set("pushtimeassistant", this.getModel().getValue("pushtimeassistant"));
        object.set("instantpush", this.getModel().getValue("instantpush"));
        object.set("starttime", this.getModel().getValue("starttime"));
        object.set("schemetype", "1");
        Object endtime = this.getModel().getValue("endtime");
        // endtime is set only when present; a null end time leaves that field untouched on the new
        // object.
        if (endtime != null) {
            object.set("endtime", endtime);
        }

        object.set("remind", this.getModel().getValue("remind"));
        DynamicObject[] dynamicObjects = new DynamicObject[]{object};

        try {
            Object[] save = SaveServiceHelper.save(dynamicObjects);
            if (save.length > 0) {
                // Copies the generated id back and reapplies the object, which selects the new
                // scheme in mntscheme and resets the schedule fields through switchTimeSet.
                object.set("id", ((DynamicObject)save[0]).getLong("id"));
                this.refreshViewByScheme(object);
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnnouncementPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        } catch (Exception e) {
            // Any save failure reaches the user as a KDBizException carrying only the original
            // message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Saves nothing and shows no message unless both the model id and the scheme id are present.
     */
    private void saveAnouncementContent(Long schemeId, Long modelId) {
        if (modelId != null && schemeId != null) {
            Object instantpush = this.getModel().getValue("instantpush");
            // The schedule is checked only for scheduled pushes that have a start time. For
            // example, at 10:00 a start of 10:10 or earlier is rejected, and 10:11 passes.
            if (instantpush != null && !(Boolean)instantpush) {
                Object starttime = this.getModel().getValue("starttime");
                if (starttime != null) {
                    Date start = (Date)starttime;
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date(TimeServiceHelper.now().getTime() + 600000L));
                    if (start.compareTo(calendar.getTime()) <= 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("开始时间比当前时间少于10分钟，请重新设置。", "AnnouncementPlugin_2", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    if (this.getModel().getValue("endtime") != null) {
                        Date end = (Date)this.getModel().getValue("endtime");
                        // The end must be strictly after the start; an equal time is rejected as
                        // well.
                        if (end.compareTo(start) <= 0) {
                            this.getView().showErrorNotification(ResManager.loadKDString("结束时间不能早于开始时间。", "AnnouncementPlugin_3", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                    }
                }
            }

            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_announcement_content");
            object.set("mntscheme", schemeId);
            object.set("model", modelId);
            object.set("title", this.getModel().getValue("title"));
            object.set("content", this.getModel().getValue("content"));
            object.set("pushmessagecenter", this.getModel().getValue("pushmessagecenter"));
            object.set("pushtimeassistant", this.getModel().getValue("pushtimeassistant"));
            object.set("instantpush", this.getModel().getValue("instantpush"));
            object.set("starttime", this.getModel().getValue("starttime"));
            object.set("endtime", this.getModel().getValue("endtime"));
            object.set("remind", this.getModel().getValue("remind"));
            // Stamps the current user and time as the creator fields, because this object is built
            // outside the normal bill flow.
            object.set("createrfield", this.getUserId());
            object.set("createdatefield", TimeServiceHelper.now());
            DynamicObject[] dynamicObjects = new DynamicObject[]{object};

            try {
                Object[] save = SaveServiceHelper.save(dynamicObjects);
                if (save.length > 0) {
                    // The notice is created from the unsaved object together with the id that the
                    // save returned, and it carries the app id and the plan id so the schedule
                    // stays linked to this announcement.
                    ScheduleHelper.createNotice(object, ((DynamicObject)save[0]).getLong("id"), this.getView().getFormShowParameter().getAppId(), false, PurposeTypeEnum.OPERATION, this.getPlanId());
                }

                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnnouncementPlugin_1", "epm-eb-formplugin", new Object[0]));
                MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "AnnouncementPlugin_0", "epm-eb-formplugin");
                MultiLangEnumBridge opDescription = new MultiLangEnumBridge("新增执行计划：%1$s。", "AnnouncementPlugin_7", "epm-eb-formplugin");
                // The log entry records the saved content id, formatted into the
                // new-execution-plan message.
                this.writeLog("save", opName, opDescription, new String[]{((DynamicObject)save[0]).getString("id")});
                this.getView().close();
            } catch (Exception e) {
                log.error("saveAnouncementContent:", e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * A non-zero planid makes this build an unsaved scheme from the plan's linked scheme id and
     * its announcement content fields, so the plan's saved text and schedule are shown again.
     */
    private DynamicObject getDefaultScheme() {
        if (this.getPlanId() != null && this.getPlanId() != 0L) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getPlanId(), "eb_mnt_executeplan");
            if (dynamicObject != null) {
                DynamicObject temp = BusinessDataServiceHelper.newDynamicObject("eb_mntscheme");
                temp.set("id", dynamicObject.getLong("mntscheme.id"));
                temp.set("title", dynamicObject.getLocaleString("announcementcontent.title"));
                temp.set("content", dynamicObject.getLocaleString("announcementcontent.content"));
                temp.set("pushmessagecenter", dynamicObject.get("announcementcontent.pushmessagecenter"));
                temp.set("pushtimeassistant", dynamicObject.get("announcementcontent.pushtimeassistant"));
                temp.set("instantpush", dynamicObject.get("announcementcontent.instantpush"));
                temp.set("starttime", dynamicObject.get("announcementcontent.starttime"));
                temp.set("endtime", dynamicObject.get("announcementcontent.endtime"));
                temp.set("remind", dynamicObject.get("announcementcontent.remind"));
                return temp;
            }
        }

        // Used when there is no plan, or the plan record is not found: loads the scheme numbered
        // default with the same purpose and type rules as the picker. It returns null if no such
        // scheme exists.
        QFilter filter = new QFilter("number", "=", "default");
        filter.and("purpose", "=", PurposeTypeEnum.OPERATION.getValue());
        filter.and("schemetype", "=", "1");
        return BusinessDataServiceHelper.loadSingle("eb_mntscheme", "id,title,content,pushmessagecenter,pushtimeassistant,instantpush,starttime,endtime,remind", new QFilter[]{filter});
    }

    /**
     * Converts the planid parameter with IDUtils.toLong, so getDefaultScheme checks the result for
     * both null and 0.
     */
    private Long getPlanId() {
        Object planid = this.getView().getFormShowParameter().getCustomParam("planid");
        return IDUtils.toLong(planid);
    }
}
