/*
 * Backs a child system-setting form inside a data-integration page and keeps it in step with its
 * parent page through events. On new data it reads custom form parameters, turns the serialised
 * setting into a SysSettingInfo, hands it to the subclass through fillBackData, and marks the page
 * cache when the form is a source system or an input scheme. Changes to fields, and to the switch
 * that shows fields whose keys start with "ref", are handled locally and then sent to the parent
 * with callParent. A member F7 is opened with a close callback whose action id is "memberSelect_"
 * plus the column key. The selected row is then sent back with the CellClickEvent that was cached
 * before the F7 was opened, so doOpenF7 must run before the callback arrives.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataintegration.entity.EntryFieldType;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pojo.MemberMapF7ValPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.PCPage.ChildPageHandler;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.CellClickEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.DataChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EntryExpEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.F7ClickCallBackEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.RefBizFieldBoxChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.SysSettingChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.SysSettingSelEvent;

public abstract class IntegrationSysFormBasePlugin  extends AbstractFormPlugin
        implements ChildPageHandler, BeforeF7SelectListener {

    /**
     * Built on first use by getRefFieldKeys4Hide and reused for the life of this plugin instance.
     */
    private List<String> refFieldKeys;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        initItemStatus();
    }


    /**
     * 初始化时填充系统设置的内容
     */
    private void initData(){
        // Parameters arrive as strings, and Boolean.parseBoolean turns null or any value other
        // than "true" (in any case) into false.
        String paramIsSourceSystem = (String) getCustomFormParam("isSourceSystem");
        String paramIsInputScheme = (String) getCustomFormParam("isInputScheme");
        String schemeType = (String) getCustomFormParam("SchemeType");
        boolean isSourceSystem = Boolean.parseBoolean(paramIsSourceSystem);
        boolean isInputScheme = Boolean.parseBoolean(paramIsInputScheme);
        IntegrationSchemeType typeByVal = IntegrationSchemeType.getTypeByVal(schemeType);

        // 填充传入的系统设置内容
        String settingJson = (String) getCustomFormParam("SystemSetting");
        SysSettingInfo settingInfo = EASDataIntegrationUtil.desSysSetting(settingJson, typeByVal);
        // When deserialisation gives null, the model keeps its defaults and fillBackData is not
        // called.
        if(settingInfo != null){
            IDataModel dataModel = this.getModel();
            dataModel.setValue("useassistfield", settingInfo.isUseRefField());
            fillBackData(settingInfo);
        }
        if(isSourceSystem){
            // The flags go into the page cache, not into fields, so that isSourceSysForm and
            // isInputScheme can read them on later requests; any non-empty value counts as set.
            this.getPageCache().put("SourceSysFormMark", "true");
        }
        if(isInputScheme){
            this.getPageCache().put("InputSchemeMark", "true");
        }
    }


    /**
     * Collects every entity property whose name starts with "ref", for example "refaccount" but
     * not "account", and returns that same list on every later call.
     */
    public List<String> getRefFieldKeys4Hide(boolean isOpen, boolean isInit){
        if(this.refFieldKeys == null){
            this.refFieldKeys = new ArrayList<>(16);
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            properties.forEach( prop -> {
                String name = prop.getName();
                if(notEmpty(name) && name.startsWith("ref")){
                    this.refFieldKeys.add(name);
                }
            });
        }
        return this.refFieldKeys;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if(notEmpty(name)){
            // Only the first entry of the change set is read.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if(name.equals("useassistfield")){
                this.onUseAssistFieldChange((Boolean) newValue, false);
            }else{
                this.delBizFieldChange(name, newValue);
            }
            // The parent is told about every named property change, the switch included, after the
            // local handling is done.
            DataChangeEvent changeEvent = new DataChangeEvent(name);
            this.callParent(changeEvent);
        }
    }


    /**
     * 显示辅助业务字段
     * isOpen true 开启辅助字段，false 隐藏辅助字段
     * isInit true  初始化引入的时候不需要执行细节
     */
    protected void onUseAssistFieldChange(boolean isOpen, boolean isInit){
        // 设置隐藏状态
        List<String> refFieldKeys = getRefFieldKeys4Hide(isOpen, isInit);
        getView().setVisible(isOpen, refFieldKeys.toArray(new String[1]));
        // Values are cleared only when a user turns the switch off, not during initialisation, so
        // values restored by fillBackData survive the first hiding.
        if(!isOpen && !isInit){
            // 清空辅助业务字段
            IDataModel dataModel = this.getModel();
            refFieldKeys.forEach( key -> dataModel.setValue(key, null));
        }
        // 分录隐藏辅助成员值及清空值
        RefBizFieldBoxChangeEvent changeEvent = new RefBizFieldBoxChangeEvent(isOpen,isInit);
        this.callParent(changeEvent);
    }
    protected void initItemStatus(){
        // 非源头系统则隐藏辅助字段及其开关
        if(!isSourceSysForm()){
            this.getView().setVisible(false, "useassistfield");
            List<String> refFieldKeys = getRefFieldKeys4Hide(false, true);
            getView().setVisible(false, refFieldKeys.toArray(new String[1]));
        }else{
            // 源头系统则判断有辅助业务字段设置
            this.onUseAssistFieldChange(this.isUseAssistField(), true);
        }
        // 全部字段锁定
        this.checkAndLockAll();
    }
    protected void checkAndLockAll(){
        String paramVal = (String) getCustomFormParam("lockAll");
        // Only the exact string "true" locks the form; every property whose name does not start
        // with "ref" is disabled, and ref fields keep their state.
        if("true".equals(paramVal)){
            String[] allFieldKeys = getModel().getDataEntityType().getProperties().stream().filter(item->{
                return item.getName()!= null && !item.getName().startsWith("ref");
            }).map(IMetadata::getName)
            .toArray(String[]::new);
            getView().setEnable(false, allFieldKeys);
        }
    }

    protected boolean isInputScheme(){
        return StringUtils.isNotEmpty(getPageCache().get("InputSchemeMark"));
    }

    protected boolean isSourceSysForm(){
        return StringUtils.isNotEmpty(getPageCache().get("SourceSysFormMark"));
    }
    /**
     * Subclasses write the given settings into their own fields here; selSettingInfo does the
     * reverse and builds settings from the fields.
     */
    abstract void fillBackData(SysSettingInfo settingInfo);
    abstract SysSettingInfo selSettingInfo();



    @Override
    public void onCall(PCPageEvent e) {
        if(e instanceof SysSettingSelEvent){
            SysSettingSelEvent sysSettingSelEvent = (SysSettingSelEvent)e;
            SysSettingInfo selSettingInfo = selSettingInfo();
            // For source forms the useRefField flag is overwritten with the current switch state;
            // a null result is passed back to the parent unchanged.
            if(selSettingInfo != null && this.isSourceSysForm()){
                selSettingInfo.setUseRefField(this.isUseAssistField());
            }
            sysSettingSelEvent.setResult(selSettingInfo);
        }else if (e instanceof EntryExpEvent){
            dealMapEntryExp((EntryExpEvent)e);
        }else if (e instanceof CellClickEvent){
            CellClickEvent cellClickEvent = (CellClickEvent) e;
            // The base version only caches the click; subclasses that open an F7 build on this.
            this.doOpenF7(cellClickEvent);
        }
    }

    protected void dealMapEntryExp(EntryExpEvent expEvent) {
        // 映射分录是否展示辅助字段
        if (isSourceSysForm()) {
            expEvent.setShowRefField(this.isUseAssistField());
        }
    }
    protected void clearEntryMemberVal(boolean isRef) {
        boolean sourceSysForm = this.isSourceSysForm();
        EntryFieldType entryFieldType;
        // A ref field always maps to ASSIST; otherwise a source form gives SOURCE and any other
        // form gives TARGET, for example isRef false on a non-source form gives TARGET.
        if(isRef){
            entryFieldType = EntryFieldType.ASSIST;
        }else if(sourceSysForm){
            entryFieldType = EntryFieldType.SOURCE;
        }else{
            entryFieldType = EntryFieldType.TARGET;
        }
        SysSettingChangeEvent sysSettingChangeEvent = new SysSettingChangeEvent(entryFieldType);
        this.callParent(sysSettingChangeEvent);
    }


    protected boolean isUseAssistField() {
        return (boolean) this.getValue("useassistfield", null);
    }
    protected void updateBaseDataTitle(String key, String title) {
        BasedataEdit control =(BasedataEdit) this.getControl(key);
        if(control != null){
            control.setCaption(new LocaleString(title));
        }
    }

    @Override
    public Long getModelId() {
        // Long.valueOf throws NumberFormatException if the ModelId parameter is missing or not
        // numeric.
        String modelId = (String) this.getCustomFormParam("ModelId");
        return Long.valueOf(modelId);
    }


    /**
     * 获取字段标题的前缀（辅助、源或目标）
     */
    protected String getPreSign(boolean isRef, boolean needSourceOrTarget){
        String preSign;
        // Example: on a source form with isRef false and needSourceOrTarget true the result is the
        // "源" text; on a non-source form isRef is ignored and the result is the "目标" text or "".
        if(this.isSourceSysForm()){
            if(isRef){
                preSign = ResManager.loadKDString("辅助","IntegrationSysFormBasePlugin_1",
                        "epm-eb-formplugin",new Object[0]);
            }else{
                preSign = needSourceOrTarget? ResManager.loadKDString("源","IntegrationSysFormBasePlugin_2",
                        "epm-eb-formplugin",new Object[0]):"";
            }

        }else{
            preSign = needSourceOrTarget? ResManager.loadKDString("目标","IntegrationSysFormBasePlugin_3",
                    "epm-eb-formplugin",new Object[0]):"";
        }
        return preSign;
    }

    /**
     * Always asks for the source or target prefix.
     */
    protected String getPreSign(boolean isRef){
        return getPreSign(isRef, true);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // A callback with no return data or no action id is ignored.
        if(returnData == null || isEmpty(actionId)){
            return;
        }
        // Matches the prefix that both F7-opening overloads put on their action id.
        if(actionId.startsWith("memberSelect_")){
            this.dealMemberF7CallBack(returnData);
        }
    }
    protected void dealMemberF7CallBack(Object returnData){
        // Only the first selected row is used; an empty selection does nothing.
        ListSelectedRowCollection rows = (ListSelectedRowCollection)returnData;
        if(rows.isEmpty()){
            return;
        }
        ListSelectedRow row = rows.get(0);
        MemberMapF7ValPojo pojo = new MemberMapF7ValPojo();
        pojo.setId((Long) row.getPrimaryKeyValue());
        pojo.setName(row.getName());
        pojo.setNumber(row.getNumber());
        // A null argument reads back the event that doOpenF7 cached when the F7 was opened.
        CellClickEvent cellClickEvent = this.getOrCacheF7Param(null);
        // The hook runs before the length checks, so any change a subclass makes to the pojo is
        // still checked.
        this.b4F7ValBack(pojo, cellClickEvent);
        String name = pojo.getName();
        String number = pojo.getNumber();
        // A number longer than 100 characters is rejected with a tip and the parent is not
        // notified, while a name longer than 200 characters is cut down: a 250-character name
        // keeps its first 200.
        if(notEmpty(number) && number.length() > 100 ){
            // 编码超过限制
            this.getView().showTipNotification(ResManager.loadKDString(
                    "编码长度不可超过100字符", "IntegrationSysFormBasePlugin_4",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        if(notEmpty(name) && name.length() > 200){
            pojo.setName(name.substring(0, 200));
        }
        // The column key from the cached click tells the parent which entry cell to fill.
        this.callParent(new F7ClickCallBackEvent(pojo, cellClickEvent.getColKey()));
    }

    protected void b4F7ValBack(MemberMapF7ValPojo pojo, CellClickEvent cellClickEvent) {

    }

    /**
     * 打开f7的时候先将参数缓存起来，
     * 这样打开或者选择f7后可以根据参数进行处理
     */
    protected void doOpenF7(CellClickEvent clickEvent) {
        this.getOrCacheF7Param(clickEvent);
    }

    /**
     * 获取或缓存F7的参数
     */
    protected CellClickEvent getOrCacheF7Param(CellClickEvent clickEvent) {
        return (CellClickEvent)this.getOrCacheObj(clickEvent,null,
                "CellClickEvent",
                true,
                CellClickEvent.class, false);
    }

    protected void openF7(String formKey, String colKey, List<QFilter> qFilterList, Map<String, Object> formParam){
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(formKey,false);
        if(notEmpty(qFilterList)){
            // Given filters are added to the list form's existing filters instead of replacing
            // them.
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.addAll(qFilterList);
        }
        if(formParam != null){
            // putAll means a given parameter replaces any custom parameter already set under the
            // same key.
            listShowParameter.getCustomParams().putAll(formParam);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this,
                "memberSelect_" + colKey);
        listShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(listShowParameter);
    }

    protected void openF7(MemberF7Parameter f7Param,String colKey){
        CloseCallBack closeCallBack = new CloseCallBack(this,
                "memberSelect_" + colKey);
        // Opens the virtual member F7 with the same "memberSelect_" callback, so closedCallBack
        // handles both kinds of F7 alike.
        NewF7Utils.openVirtualF74JC(this.getView(), f7Param, closeCallBack);
    }

    protected DynamicObject getBCMModel(Long modelId) {
        // Loads only id, number and shownumber of the bcm_model record, through the cache-backed
        // loader.
        return BusinessDataServiceHelper.loadSingleFromCache(modelId,
                "bcm_model", "id,number,shownumber");
    }


    protected void openF7(String formKey,String colKey, List<QFilter> qfilterList){
        // A null formParam leaves the custom parameters as they are.
        this.openF7(formKey, colKey, qfilterList,null);
    }


    protected boolean isRef(String key){
        // Uses the same "ref" prefix rule as getRefFieldKeys4Hide.
        return notEmpty(key) && key.startsWith("ref");
    }

    /**
     * 业务主字段变更时，若新值为空或与对应的辅助字段值相同，则清空该辅助字段
     */
    protected void delBizFieldChange(String fieldKey, Object newVal) {
        // Changes to assist fields never clear anything, so clearing an assist field below does
        // not start another round of clearing.
        if(this.isRef(fieldKey)){
            return;
        }
        // 清空相同的辅助字段
        String refFieldKey = this.getRefFieldKey(fieldKey);
        if(refFieldKey == null){
            return;
        }
        Object refFieldVal = this.getModel().getValue(refFieldKey);
        // Example: if main field "account" is emptied, or set to the same record as "refaccount",
        // then "refaccount" is cleared.
        if(isEmpty(newVal) || checkFieldValSame(newVal, refFieldVal)){
            this.getModel().setValue(refFieldKey, null);
        }
    }

    protected String getRefFieldKey(String mainFieldKey){
        String mainFieldKeyVal = getMainFieldKey();
        if(notEmpty(mainFieldKeyVal) && mainFieldKeyVal.equals(mainFieldKey)){
            // The assist key is the main key with "ref" in front, for example "account" becomes
            // "refaccount"; any other key gives null.
            return "ref" + mainFieldKey;
        }
        return null;
    }
    protected String getMainFieldKey(){
        return null;
    }

    protected boolean checkFieldValSame(Object sourceVal, Object targetVal){
        // A null on either side never counts as equal; two DynamicObjects are compared by their
        // "id" values, and any other values with equals.
        if(sourceVal == null || targetVal== null){
            return false;
        }else if(sourceVal instanceof DynamicObject && targetVal instanceof DynamicObject){
            return IDUtils.equals(((DynamicObject)sourceVal).getLong("id"),
                    ((DynamicObject)targetVal).getLong("id"));
        }
        return sourceVal.equals(targetVal);
    }
}
