/*
 * Backs the form for adding, editing or viewing a dimension view group. When the form is created
 * it fills the model either from the stored "eb_dimensionview_group" record (edit and view) or
 * from the launch parameters (add new). It also caches a Base64-serialized DimensionViewGroup in
 * the page cache under "dimensionViewGroup". Changing the type field rewrites that cached object's
 * parent. The OK button copies the editable fields into the cached object, saves it through
 * ViewGroupManager inside a transaction, writes an operation log and closes. Closing with unsaved
 * edits asks for confirmation, and a "close" page-cache flag lets the confirmed close go through.
 */
package kd.epm.eb.formplugin.dimension.group;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.dimensionEnums.ViewGroupTypeEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewGroup;

import org.apache.commons.lang.StringUtils;

/**
 * 维度视图分组编辑界面插件
 */
public class DimensionViewGroupEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(DimensionViewGroupEditPlugin.class);
    /**
     * Key of the confirm button, registered for clicks in registerListener and matched in click.
     */
    private static final String BUTTON_OK = "button_ok";
    private static final String MODEL_KEY="model";

    /**
     * 根据页面状态进行初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The launch status picks the branch. EDIT and VIEW load the record named by the "id"
        // custom parameter, and ADDNEW builds a fresh object. Any other status fills nothing and
        // caches no object, so the OK button later returns without saving or closing.
        FormShowParameter customParam = super.getView().getFormShowParameter();
        if (Objects.equals(OperationStatus.EDIT, customParam.getStatus()) || Objects.equals(OperationStatus.VIEW, customParam.getStatus())) {
            Long id = (Long) customParam.getCustomParam("id");
            // Without an id there is no record to load, so form creation stops with a business
            // exception.
            if (id == null) {
                throw new KDBizException(ResManager.loadKDString("id不能为空", "DimensionViewGroupEditPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
            getView().setVisible(false, "type");
            DynamicObject editObj = BusinessDataServiceHelper.loadSingle(id, "eb_dimensionview_group");
            String type = (String) editObj.get("type");
            // Only a stored type of "1" shows the default-view and control-view pickers; every
            // other type hides both.
            if("1".equals(type)){
                getView().setVisible(true, "defaultview", "controlview");
            }else{
                getView().setVisible(false, "defaultview", "controlview");
            }
            
            // Reference fields are set from "parent.id", "dimension.id" and "defaultview.id", so
            // the model receives the key of each referenced record rather than the object.
            getModel().setValue("id", editObj.get("id"));
            getModel().setValue("number", editObj.get("number"));
            getModel().setValue("name", editObj.get("name"));
            getModel().setValue("parent", editObj.get("parent.id"));
            getModel().setValue("model", editObj.get("model"));
            getModel().setValue("creater", editObj.get("creater"));
            getModel().setValue("createdate", editObj.get("createdate"));
            getModel().setValue("modifier", editObj.get("modifier"));
            getModel().setValue("modifydate", editObj.get("modifydate"));
            getModel().setValue("dimension", editObj.get("dimension.id"));
            getModel().setValue("type", type);
            getModel().setValue("defaultview", editObj.get("defaultview.id"));
            getModel().setValue("description", editObj.get("description"));
            // The number is read-only once the group exists, but the OK button still copies it
            // into the cached object before saving.
            getView().setEnable(false, "number");
            // This snapshot is what the OK button updates and saves. Fields that OK does not copy
            // back (parent, dimension, model, source) keep the values captured here, unless a type
            // change rewrites the parent.
            DimensionViewGroup dimensionViewGroup=DimensionViewGroup.of(editObj);
            getPageCache().put("dimensionViewGroup", SerializationUtils.serializeToBase64(dimensionViewGroup));

        } else if (Objects.equals(OperationStatus.ADDNEW, customParam.getStatus())) {
            getView().setVisible(false, "defaultview", "controlview");
            getView().setVisible(false, "type");
            String groupType = (String) customParam.getCustomParam("groupType");
            String currIdString = (String) customParam.getCustomParam("currId");
            // currId is parsed even when the group type will not use it, so a missing or
            // non-numeric value throws NumberFormatException here.
            long currId = Long.parseLong(currIdString);
            Long model = (Long) customParam.getCustomParam("model");
            Long dimensionId = (Long) customParam.getCustomParam("dimensionId");
            getModel().setValue("model", model);
            getModel().setValue("creater", UserUtils.getUserId());
            getModel().setValue("createdate", TimeServiceHelper.now());
            getModel().setValue("dimension", dimensionId);
            getModel().setValue("type", groupType);
            getModel().setValue("source", "0");
            DimensionViewGroup dimensionViewGroup=new DimensionViewGroup();
            // Only a group of the DIM type is placed under the current node. Other types leave the
            // new object's parent at its default, and a later type change can set it.
            if(ViewGroupTypeEnum.DIM.getIndex().equals(groupType)){
                dimensionViewGroup.setParent(currId);
                getModel().setValue("parent", currId);
            }
            // The description is read straight after creation, so it holds the model's initial
            // value; the OK button overwrites it with the edited one.
            dimensionViewGroup.setDescription((OrmLocaleValue) getModel().getValue("description"));
            dimensionViewGroup.setDefaultViewId(null);
            dimensionViewGroup.setDimensionId(dimensionId);
            dimensionViewGroup.setType(groupType);
            dimensionViewGroup.setSource("0");
            dimensionViewGroup.setModelId(model);
            getPageCache().put("dimensionViewGroup", SerializationUtils.serializeToBase64(dimensionViewGroup));

        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes OK clicks and both view pickers' F7 selection to this plugin. The null checks let
        // the form work when a layout lacks either picker.
        addClickListeners(BUTTON_OK);
        BasedataEdit f7View = this.getControl("defaultview");
        if (f7View != null) {
            f7View.addBeforeF7SelectListener(this);
        }
        BasedataEdit f7ControlView = this.getControl("controlview");
        if (f7ControlView != null) {
            f7ControlView.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The "close" flag is set only after the user agrees to discard changes. Without it, the
        // close issued from confirmCallBack would raise the same prompt again.
        String close = getPageCache().get("close");
        if (!"true".equals(close) && getModel().getDataChanged()) {
            // 提示是否确认退出
            String message = ResManager.loadKDString("您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "BgTaskPackageEditPlugin_1", "epm-eb-formplugin", new Object[0]);
            getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("barclose", this));
            // 表单阻断关闭
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        if ("barclose".equals(key)) {
            // 确定
            if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
                getPageCache().put("close", "true");
                getView().close();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BUTTON_OK:
                OperationStatus status = super.getView().getFormShowParameter().getStatus();
                // View mode never saves, so OK simply closes.
                if (Objects.equals(OperationStatus.VIEW, status)) {
                    getView().close();
                    return;
                }
                String dimensionViewGroupJson = getPageCache().get("dimensionViewGroup");
                // An empty cache means afterCreateNewData took neither branch, so there is nothing
                // to save.
                if(StringUtils.isEmpty(dimensionViewGroupJson)){
                    return;
                }
                DimensionViewGroup dimensionViewGroup= (DimensionViewGroup) SerializationUtils.deSerializeFromBase64(dimensionViewGroupJson);
                dimensionViewGroup.setNumber((String)getModel().getValue("number"));
                OrmLocaleValue name= (OrmLocaleValue) getModel().getValue("name");
                dimensionViewGroup.setName(name);
                dimensionViewGroup.setDescription((OrmLocaleValue) getModel().getValue("description"));
                // An empty default-view picker keeps the id already in the cached object rather
                // than clearing it.
                DynamicObject dynamicObject= (DynamicObject) getModel().getValue("defaultview");
                if(dynamicObject!=null){
                    dimensionViewGroup.setDefaultViewId(dynamicObject.getLong("id"));
                }
                String type= (String) getModel().getValue("type");
                // A blank type field keeps the cached type, so the saved group never loses its
                // type this way.
                if(StringUtils.isNotEmpty(type)){
                    dimensionViewGroup.setType(type);
                }
                // The save runs in a required-propagation transaction named "saveViewGroup". On
                // failure it logs the error, writes a failed operation log, marks the rollback and
                // rethrows the message as a business exception. That skips the success log and the
                // close below.
                try (TXHandle th = TX.required("saveViewGroup")) {
                    try {
                        ViewGroupManager.getInstance().saveViewGroup(dimensionViewGroup);
                    } catch (Exception e) {
                        log.error(e);
                        MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "ExamineCategoryAddPlugin_0", "epm-eb-formplugin");
                        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("分类保存失败", "ExamineCategoryAddPlugin_1", "epm-eb-formplugin");
                        writeLog(dimensionViewGroup.getNumber(), "save", opName, opDesc, null, false);
                        th.markRollback();
                        throw new KDBizException(e.getMessage());
                    }
                }
                // The log operation follows the launch status: EDIT is recorded as "update", and
                // any other status that reaches here is recorded as "addnew".
                if(Objects.equals(OperationStatus.EDIT, status)){
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("视图分组修改", "DimensionViewGroupEditPlugin_2", "epm-eb-formplugin");
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("视图分组修改修改成功", "DimensionViewGroupEditPlugin_3", "epm-eb-formplugin");
                    writeLog(dimensionViewGroup.getNumber(), "update", opName, opDesc, null);
                }else{
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("视图分组新增", "DimensionViewGroupEditPlugin_4", "epm-eb-formplugin");
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("视图分组新增成功", "DimensionViewGroupEditPlugin_5", "epm-eb-formplugin");
                    writeLog(dimensionViewGroup.getNumber(), "addnew", opName, opDesc, null);
                }
                // Clearing the changed flag before closing keeps beforeClosed from asking about
                // unsaved edits.
                getModel().setDataChanged(false);
                getView().showSuccessNotification(ResManager.loadKDString("保存成功", "DimensionViewGroupEditPlugin_6", "epm-eb-formplugin", new Object[0]));
                getView().close();

                break;
            default:
                break;
        }
    }

    @Override
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    @Override
    public Long getModelId() {
        // The model id comes from the "model" launch parameter and is null when none was passed.
        // beforeF7Select uses it to limit every picker to that model.
        return (Long) getView().getFormShowParameter().getCustomParam("model");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Every F7 list on this form is filtered by model. The two view pickers are further
        // limited to the chosen dimension, when one is set, and to the views that ViewGroupManager
        // returns for this group's id.
        String f7Key = event.getProperty().getName();
        ListShowParameter showP = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        Long modelId = getModelId();
        qs.add(new QFilter("model","=",modelId));
        switch (f7Key) {
            case "defaultview":
            case "controlview":
                DynamicObject dynamicObject = (DynamicObject) getModel().getValue("dimension");
                if (dynamicObject != null) {
                    qs.add(new QFilter("dimension","=",dynamicObject.getLong("id")));
                }
                // The group id comes from the model, so a new group that has not loaded a record
                // yields only the views the manager returns for whatever id the model holds.
                Long id = (Long) this.getModel().getValue("id");
                Set<Long> allViewByGroupId = ViewGroupManager.getInstance().getAllViewByGroupId(Collections.singletonList(id));
                qs.add(new QFilter("id","in",allViewByGroupId));
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Only delegates to the base class.
        super.closedCallBack(event);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A new type of "2" hangs the group under the node passed as "currId". Any other value
        // resets the parent to 0. Both the model and the cached object are updated, and the object
        // is cached again so that OK saves the new parent.
        if("type".equals(key)){
            // Only the first entry of the change set is read, which assumes a single-value field.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String dimensionViewGroupJson = getPageCache().get("dimensionViewGroup");
            // Without a cached object, for example before afterCreateNewData has stored one, the
            // parent is left unchanged.
            if(StringUtils.isEmpty(dimensionViewGroupJson)){
                return;
            }
            DimensionViewGroup dimensionViewGroup= (DimensionViewGroup) SerializationUtils.deSerializeFromBase64(dimensionViewGroupJson);
            FormShowParameter customParam = super.getView().getFormShowParameter();
            if("2".equals(newVal)){
                String currIdString = (String) customParam.getCustomParam("currId");
                long currId = Long.parseLong(currIdString);
                getModel().setValue("parent", currId);
                dimensionViewGroup.setParent(currId);
            }else{
                getModel().setValue("parent", 0);
                dimensionViewGroup.setParent(0L);
            }
            getPageCache().put("dimensionViewGroup", SerializationUtils.serializeToBase64(dimensionViewGroup));
        }
    }

}
