/*
 * Edits the integration settings for an EAS source system and passes field choices to the parent
 * page as events. Choosing a source object rebuilds the options of the business field and the
 * reference field, clears both, and sends the new list to the parent. Later changes to the
 * business field are forwarded to the parent. Changes to the reference field are checked against
 * the current business field keys. The multi-field checkbox hides the single business field and
 * reports its state upward. selSettingInfo reads the same model keys back into an EasSysSetting
 * and rejects missing required fields.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.CheckRefBizFieldEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EmptyRowEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EntryExpEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EntryNewRowEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.GetBizFieldKeysEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.MulBizFieldBoxChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.UpBizFieldListEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.UpBizFieldValEvent;

/**
 * EAS系统的集成配置
 */
public class IntegrationEasSysFormPlugin extends IntegrationSysFormBasePlugin {

    //业务字段(引用字段)
    private static final String refBizFieldKey = "refbizfield";
    //业务字段
    private static final String bizFieldKey = "bizfield";
    //源WEB系统对象
    private static final String objKey = "obj";
    //是否使用多个业务字段拼接
    private static final String useMulBizFieldKey = "usemultbizfield";

    @Override
    void fillBackData(SysSettingInfo settingInfo) {
        // The order matters: onSourceObjChange rebuilds the combo lists and clears bizfield and
        // refbizfield, so the saved field values are written only after it, or they would be
        // wiped.
        EasSysSetting setting = (EasSysSetting)settingInfo;
        IDataModel dataModel = getModel();
        //初始化对象
        dataModel.setValue(objKey, setting.getObj());
        onSourceObjChange((DynamicObject) getValue(objKey,null),true);
        //初始化用户选的业务字段
        dataModel.setValue(bizFieldKey, setting.getBizField());
        dataModel.setValue(useMulBizFieldKey, setting.isUseMulBizField());
        // The reference field is restored only when the saved setting says it is in use; otherwise
        // it keeps the null set by onSourceObjChange.
        if (setting.isUseRefField()) {
            dataModel.setValue(refBizFieldKey, setting.getRefBizField());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if(notEmpty(name)){
            // The multi-field key "usemultbizfield" also ends with "bizfield", so its branch must
            // be tested before the endsWith branch, or it would be routed to dealBizFieldChange.
            // That last branch catches both "bizfield" and "refbizfield".
            if(name.equals(objKey)){
                // Only the first entry of the change set is read.
                onSourceObjChange((DynamicObject) e.getChangeSet()[0].getNewValue(),false);
            }else if(name.equals(useMulBizFieldKey)) {
                onMulBizFieldChange((boolean) e.getChangeSet()[0].getNewValue(),false);
            }else if(name.endsWith(bizFieldKey)){
                dealBizFieldChange(name);
            }
        }
    }

    /**
     * 覆写是否使用辅助字段监听。如果打开，需要校验是否选了源集成对象
     * 参数说明：参考父方法注释
     */
    @Override
    protected void onUseAssistFieldChange(boolean isOpen, boolean isInit) {
        // When the checkbox is switched on without a source object, it has already been turned
        // back off, so the parent handler is skipped.
        if (checkSourceObjAndBackVal("useassistfield",isOpen,isInit)){
            return;
        }
        super.onUseAssistFieldChange(isOpen,isInit);
    }

    @Override
    public void onCall(PCPageEvent event) {
        super.onCall(event);
        //点击检验以后，引用字段如果在业务字段的字段list中，那么要清空引用字段
        if(event instanceof CheckRefBizFieldEvent){
            delCheckRefBizField((CheckRefBizFieldEvent)event);
        }
        //点击清空分录，查表头是否有引用字段
        else if(event instanceof EmptyRowEvent){
            // Clearing the entry rows matters to the reference field only in multi-field mode,
            // where the field list comes from those rows.
            if(isUsemMultBizField()){
                CheckRefBizFieldEvent fieldEvent = new CheckRefBizFieldEvent();
                delCheckRefBizField(fieldEvent);
            }
        }
        //点击新增行，需要将给右侧分组传入业务字段英文
        //如果是多业务字段使用情况，中间会给右侧传左侧对象对应的所有字段，不需要新增时再传值
        else if(event instanceof EntryNewRowEvent && !isUsemMultBizField()){
            //给新增行赋值
            String fieldVal =  (String) getValue(bizFieldKey,null);
            UpBizFieldValEvent valEvent = new UpBizFieldValEvent(fieldVal);
            valEvent.setRowIndex(((EntryNewRowEvent)event).getRowIndex());
            callParent(valEvent);
        }
    }

    /**
     * 如果修改了字段值，校验引用字段值和它的关系
     */
    private void delCheckRefBizField(CheckRefBizFieldEvent event) {
        //引用字段值
        String refFieldVal =  (String) getValue(refBizFieldKey,null);
        //如果业务字段中存在引用字段，清空引用字段
        // 业务字段为空时，引用字段也要被删掉
        if(event.getBizFieldsVal().contains(refFieldVal) || event.getBizFieldsVal().isEmpty()){
            // For example, with business fields [number, name] and reference field "number", the
            // reference field is cleared. It is also cleared when the business field list is
            // empty.
            getModel().setValue(refBizFieldKey,null);
        }
    }

    /**
     * 处理业务字段（引用和普通）变化
     */
    private void dealBizFieldChange(String key) {
        //是否是引用字段
        boolean isRef = isRef(key);
        //修改之后的字段值
        String fieldVal = (String) getValue(key,null);
        //如果是业务字段变化，给右侧分组传业务字段值回显
        if(!isRef){
            // This event carries no row index, unlike the one sent for a new row.
            UpBizFieldValEvent valEvent = new UpBizFieldValEvent(fieldVal);
            callParent(valEvent);
            return;
        }

        //如果是引用字段变化，清除可能的无效值，并给出提示语
        if (notEmpty(fieldVal)){
            //源WEB系统对象业务字段
            GetBizFieldKeysEvent event = new GetBizFieldKeysEvent();

            //1.如果单业务字段，拿到业务字段的值，和引用字段的值做比较
            if(!isUsemMultBizField()){
                String sourceFieldVal =  (String) getValue(bizFieldKey,null);
                if (notEmpty(sourceFieldVal)){
                    event.getBizFieldKeys().add(sourceFieldVal);
                }
            }
            //2.如果是多业务字段时候，主页面会给分组设置list，引用字段去分组的list中找即可
            else {
                callParent(event);
            }
            // For example, with business field "number" and a reference field set to "number", a
            // tip is shown and the field is reset. The reset fires propertyChanged again, but the
            // new value is empty, so the check ends there.
            if(event.getBizFieldKeys().contains(fieldVal)){
                getView().showTipNotification(ResManager.loadKDString("辅助业务字段不可与业务字段的值相同","IntegrationEasSysFormPlugin_1","epm-eb-formplugin",new Object[0]));
                getModel().setValue(key,null);
            }else if(event.getBizFieldKeys().isEmpty()){
                getView().showTipNotification(ResManager.loadKDString("请先选择业务字段","IntegrationEasSysFormPlugin_2","epm-eb-formplugin",new Object[0]));
                getModel().setValue(key,null);
            }
        }
    }

    @Override
    SysSettingInfo selSettingInfo() {
        EasSysSetting setting = new EasSysSetting();
        DynamicObject obj = (DynamicObject)getValue(objKey,null);
        // The object id is stored only when an object is chosen. With no object, neither
        // required-field check below throws.
        if(obj != null){
            setting.setObj(obj.getLong("id"));
        }
        setting.setUseMulBizField((boolean) getValue(useMulBizFieldKey,null));

        //UI传入的业务字段
        String bizField = (String)getValue(bizFieldKey,null);
        // A business field is required only in single-field mode. In multi-field mode the fields
        // come from the parent's rows.
        if(obj != null && !setting.isUseMulBizField()){
            //如果没有选择 业务主字段
            if(isEmpty(bizField)){
                throw new KDBizException(ResManager.loadKDString("请先选择业务字段","IntegrationEasSysFormPlugin_2","epm-eb-formplugin",new Object[0]));
            }
        }
        setting.setBizField(bizField);
        // The reference field is saved only when the assist-field option is on, and it is required
        // then if an object is chosen.
        if(isUseAssistField()){
            String refBizField = (String)getValue(refBizFieldKey,null);
            if(isEmpty(refBizField) && obj != null){
                throw new KDBizException(ResManager.loadKDString("请先选择辅助业务字段","IntegrationEasSysFormPlugin_4","epm-eb-formplugin",new Object[0]));
            }
            setting.setRefBizField(refBizField);
        }
        return setting;
    }

    /**
     * 源集成对象变化监听。
     *  1.引用字段列表更新
     *  2.业务字段列表更新
     *  3.如果是清除对象，字段清空，业务字段应该可见
     *  参数说明：
     *      newSourceObj：新选的数据，含义同名词
     *      isInit：是否是页面初始化
     */
    private void onSourceObjChange(DynamicObject newSourceObj,boolean isInit) {
        // Both combos get the same option list built from the new object, so the reference field
        // offers the same choices as the business field.
        List<ComboItem> itemList = EASDataIntegrationUtil.buildCombListOfSourceObj(newSourceObj, null);
        ComboEdit comboEdit1 = (ComboEdit) this.getControl(bizFieldKey);
        ComboEdit comboEdit3 = (ComboEdit) this.getControl(refBizFieldKey);
        comboEdit1.setComboItems(itemList);
        comboEdit3.setComboItems(itemList);
        //如果是清除对象，字段清空，业务字段应该可见
        if(newSourceObj == null){
            getModel().setValue(useMulBizFieldKey,false);
            getModel().setValue("useassistfield",false);
        }

        //清除可能的无效值
        getModel().setValue(refBizFieldKey,null);
        getModel().setValue(bizFieldKey,null);
        //通知父页面更新业务字段列表
        UpBizFieldListEvent upBizFieldListEvent = new UpBizFieldListEvent(itemList);
        upBizFieldListEvent.setInit(isInit);
        callParent(upBizFieldListEvent);
    }

    @Override
    protected void dealMapEntryExp(EntryExpEvent expEvent) {
        super.dealMapEntryExp(expEvent);
        //如果是源系统界面，把源分组需要的限制类型传给右侧，控制下拉框选择范围
        //源系统，如果是当前EAS界面独有配置的属性，比如这个业务字段过滤，才需要把配置传给右侧
        if (isSourceSysForm()){
            // Only the source-system form tells the parent whether to show a business field column
            // in the mapping entries.
            expEvent.setShowBizFieldCol(isUsemMultBizField());
        }
    }

    @Override
    protected void initItemStatus() {
        super.initItemStatus();
        //按是否使用多业务字段初始化状态
        onMulBizFieldChange((boolean) getValue(useMulBizFieldKey,null),true);
    }

    /**
     * 使用多个业务字段拼接点击事件
     *  参数说明：
     *      isOpen：true：打开；false：关闭
     *      isInit：true：初始化过程调用；false：切换changeSet触发
     */
    protected void onMulBizFieldChange(boolean isOpen,boolean isInit) {
        // A user switching the option on without a source object gets it reverted here, and the
        // parent is not notified.
        if (checkSourceObjAndBackVal(useMulBizFieldKey,isOpen,isInit)){
            return;
        }

        // Multi-field mode hides the single business field. The value is cleared only on a user
        // toggle, so values restored during init survive.
        getView().setVisible(!isOpen,bizFieldKey);
        //切换 单多字段，切换显隐
        if(!isInit){
            getModel().setValue(bizFieldKey,null);
        }
        //将结果返回
        MulBizFieldBoxChangeEvent changeEvent = new MulBizFieldBoxChangeEvent(isOpen,isInit);
        callParent(changeEvent);
    }

    /**
     * 勾选布尔值字段回调的数据校验与回退，必须要选了源集成对象
     * 参数说明：
     *      fieldKey：对应的布尔值key
     *      isOpen：true：打开；false：关闭
     *      isInit：true：初始化过程调用；false：切换changeSet触发
     */
    private boolean checkSourceObjAndBackVal(String fieldKey,boolean isOpen,boolean isInit) {
        //只有页面打开之后的正常操作，才需要校验，否则回到最初状态
        if (isOpen && !isInit){
            //如果是打开，必须要源集成对象不为空
            if (getValue(objKey,null) == null){
                getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象","IntegrationEasSysFormPlugin_3","epm-eb-formplugin",new Object[0]));
                getModel().getDataEntity().set(fieldKey,false);
                getView().updateView(fieldKey);
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getMainFieldKey() {
        return bizFieldKey;
    }

    private boolean isUsemMultBizField(){
        // The cast assumes the model holds a Boolean for this key.
        return (boolean) getValue(useMulBizFieldKey,null);
    }

}
