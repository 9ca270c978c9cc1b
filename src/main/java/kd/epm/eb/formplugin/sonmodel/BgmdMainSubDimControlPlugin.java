/*
 * Drives the control-strategy dialog for a sub model. On open it fills the control type and
 * dimension through MainSubSyncSchemeService, then makes the form read-only for users who
 * administer the sub model but not the main model. The OK button checks main-model permission
 * again and requires at least one non-empty control type when the range is part_dim. It then loads
 * the eb_mainsubmodel_base row by sub model number, writes the three control fields into it,
 * saves, logs, returns TRUE to the parent and closes. Sub model identity comes from the show
 * parameters subModelId and subModelNumber; the main model id is resolved on demand and cached in
 * the page cache under mainModelId.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.sonmodel.MainSubControlRangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.sonmodel.sync.service.MainSubSyncSchemeService;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
* @Description 管控策略
*/
public class BgmdMainSubDimControlPlugin extends AbstractFormPlugin implements ClickListener {

   @Override
   public void registerListener(EventObject e) {
       super.registerListener(e);
       // Only btnok is registered here, so it is the only key the click handler reacts to.
       this.addClickListeners("btnok");
   }

   @Override
   public void afterCreateNewData(EventObject e) {
       super.afterCreateNewData(e);
       // The form is filled before the permission check below, so a read-only user still sees the
       // stored settings.
       MainSubSyncSchemeService.getInstance().initControlType(this.getView(), getModelId());
       MainSubSyncSchemeService.getInstance().setControlDim(this.getView(), getSubModelNumber());

       // btn_close is hidden by default and shown only in the read-only branch, where it replaces
       // OK and Cancel.
       this.getView().setVisible(false, "btn_close");

           // The set holds ids of models the current user may administer; getModelId may query and
           // fill the page cache on this first call.
           Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
           // 非主模型管理员但为子模型管理员时只读
           if(!modelIds.contains(getModelId()) && modelIds.contains(getSubModelId())){
               this.getView().setEnable(false, "controldim", "controlrange", "controltype");
               this.getView().setVisible(true, "btn_close");
               this.getView().setVisible(false, "btncancel", "btnok");
           }

   }

   @Override
   public void click(EventObject evt) {
       super.click(evt);
       String key = ((Control) evt.getSource()).getKey();
       // Permission is checked again on save; a refused user gets a tip, and the dialog neither
       // saves nor closes.
       if ("btnok".equals(key)) {

               // 仅主体系管理员可以操作 管控策略配置
               Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
               if(!modelIds.contains(getModelId())) {
                   this.getView().showTipNotification(ResManager.loadKDString("当前用户非主体系管理员，不允许修改管控策略。", "BgmdMainSubModelList_20", "epm-eb-formplugin", new Object[0]));
                   return;
               }

           // For part_dim the comma-joined type string must hold a non-empty entry: "," splits to
           // no entries and is rejected, while ",a" splits to "" and "a" and passes.
           String controltype = (String) this.getModel().getValue("controltype");
           if (MainSubControlRangeEnum.part_dim.getCode().equalsIgnoreCase(this.getControlRange())) {
               if(StringUtils.isEmpty(controltype)){
                   throw new KDBizException(ResManager.loadKDString("请填写必填项。", "MainSubModel_14", "epm-eb-formplugin", new Object[0]));
               }
               String[] split = controltype.split(",");
               boolean flag = false;
               for(String s:split){
                   if(StringUtils.isNotEmpty(s)){
                       flag = true;
                       break;
                   }
               }
               if(!flag){
                   throw new KDBizException(ResManager.loadKDString("请填写必填项。", "MainSubModel_14", "epm-eb-formplugin", new Object[0]));
               }
           }

           QFilter qFilter = new QFilter("number", "=", getSubModelNumber());
           // The row is looked up by number, not id; if no row matches, nothing is saved and the
           // dialog stays open without any message.
           DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mainsubmodel_base", "id,controldim,controltype, controlrange", qFilter.toArray());
           // 存储数据
           if (dynamicObject != null) {
               // Range and type come through the getters, which turn null into an empty string.
               MainSubSyncSchemeService.getInstance().setControlInfoToSave(dynamicObject, getControlDim(), getControlRange(), getControlType());
               SaveServiceHelper.update(dynamicObject);

               String subModelNumber = getSubModelNumber();
               writeLog(subModelNumber, "save", new MultiLangEnumBridge("修改", "MainSubModel_44", "epm-eb-formplugin"), new MultiLangEnumBridge("管控策略：%1$s 修改成功。", "MainSubModel_45", "epm-eb-formplugin"), new String[]{subModelNumber});

               // The parent receives TRUE only on a saved change; every other exit returns
               // nothing.
               this.getView().returnDataToParent(Boolean.TRUE);
               this.getView().close();
           }

       }
   }

   private boolean getControlDim(){
       return (Boolean) this.getModel().getValue("controldim");
   }

   private String getControlRange(){
       // A null range becomes "", which never equals the part_dim code, so the control-type
       // requirement is skipped.
       return this.getModel().getValue("controlrange") == null? "": this.getModel().getValue("controlrange").toString();
   }

   private String getControlType(){
       return this.getModel().getValue("controltype") == null? "": this.getModel().getValue("controltype").toString();
   }

   @Override
   public void propertyChanged(PropertyChangedArgs e) {
       super.propertyChanged(e);
       String key = e.getProperty().getName();

       // Only the first change entry is read, and its new value is handed to the sync service
       // together with the view; other fields fall through with no action.
       ChangeData changeData = e.getChangeSet()[0];
       Object newValue = changeData.getNewValue();
       switch (key){
           case "controldim":
               MainSubSyncSchemeService.getInstance().controlDimPropChange(this.getView(), newValue);
               break;

           case "controlrange":
               MainSubSyncSchemeService.getInstance().controlRangePropChange(this.getView(), newValue);
               break;
       }
   }

   @Override
   public Long getModelId() {
       // The main model id is resolved in this order: page cache, then epm_model (the sub model's
       // parentnumber matched against shownumber), and otherwise the relation table by sub model
       // number. If the sub model row exists in epm_model but no shownumber matches, the relation
       // table is not tried. A result of 0 is not cached, so later calls query again.
       String mainModelId = this.getPageCache().get("mainModelId");
       if (StringUtils.isNotEmpty(mainModelId)) {
           return IDUtils.toLong(mainModelId);
       }
       String subModelNumber = getSubModelNumber();
       if (StringUtils.isEmpty(subModelNumber)) {
           return 0L;
       }

       // 先到业务模型中找
       DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "parentnumber", new QFilter[]{new QFilter("id", "=", getSubModelId())});
       if(dynamicObject != null){
           String parentnumber = dynamicObject.getString("parentnumber");
           DynamicObject mainModelObj = QueryServiceHelper.queryOne("epm_model", "id, shownumber", new QFilter[]{new QFilter("shownumber", "=", parentnumber)});
           if (mainModelObj != null) {
               long id = mainModelObj.getLong("id");
               this.getPageCache().put("mainModelId", id + "");
               return id;
           }

       }else{ // 再到主子关系表中找
           dynamicObject = QueryServiceHelper.queryOne("eb_mainsubmodel_base", "mainmodel", new QFilter[]{new QFilter("number", "=", subModelNumber)});
           if (dynamicObject != null) {
               this.getPageCache().put("mainModelId", dynamicObject.getLong("mainmodel") + "");
               return dynamicObject.getLong("mainmodel");
           }
       }

       return 0L;
   }

   private Long getSubModelId() {
       // Both show parameters are read on each call rather than cached.
       return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("subModelId"));
   }

   private String getSubModelNumber() {
       return (String) this.getView().getFormShowParameter().getCustomParam("subModelNumber");
   }
}
