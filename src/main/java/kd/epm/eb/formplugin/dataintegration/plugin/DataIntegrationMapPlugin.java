/*
 * Drives the editing form for a data-integration member mapping, made of a grid of
 * source-to-target member rows plus system-setting child forms loaded into a source panel and a
 * target panel. When a record is created or loaded, the scheme's base info and lock state are put
 * in place, and the child forms are loaded with the stored settings; each bind then rebuilds the
 * grid columns for the current integration type and scheme type. Parent and children talk through
 * PCPageEvent objects: callChildes asks a panel's form for its settings or forwards cell clicks,
 * and onCall lets the children show or hide columns and push F7 results into rows. Saving checks
 * the number, the settings and the rows in that order, writes the settings back to the record,
 * then stores the record and its member-quote records in one transaction. A page-cache flag tracks
 * unsaved edits so that closing the form asks for confirmation.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.dataintegration.entity.BaseFormLockType;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMapBaseInfo;
import kd.epm.eb.business.dataintegration.entity.EntryFieldType;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.dataintegration.service.DataIntegrationQueryService;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.DynamicCreate.CreateItemApHelper;
import kd.epm.eb.common.DynamicCreate.FieldItemType;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.MemberMapF7ValPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.PCPage.ParentPageHandler;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.CellClickEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.CheckRefBizFieldEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.DataChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EmptyRowEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EntryNewRowEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.F7ClickCallBackEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.GetBizFieldKeysEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.MulBizFieldBoxChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.RefBizFieldBoxChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.SysSettingChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.SysSettingSelEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.UpBizFieldListEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.UpBizFieldValEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.UpdateAcctOrgShowEvent;
import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;
import kd.epm.eb.formplugin.billimpexp.util.BillImpExpStarFactory;

import org.apache.commons.lang3.StringUtils;

public class DataIntegrationMapPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ParentPageHandler {

    /**
     * Key of the toolbar whose item clicks reach itemClick; a second toolbar, advcontoolbarap, is
     * registered alongside it.
     */
    private static final String TOOLBARID = "toolbarap";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Container keys of the two panels that host the system-setting child forms; every callChildes
     * call picks one of them to route its event.
     */
    private static final String targetPanelKey = "targetsyspanel";
    private static final String sourcePanelKey = "sourcesyspanel";

    /**
     * Set to true by checkQuoteAndLockPanel when integration schemes refer to this mapping, and
     * passed to both child forms as the "lockAll" parameter. It only takes effect if it is set
     * before loadSysSettingForm runs.
     */
    private boolean lockSysForm = false;

    /**
     * Turned off by updateBizFiledColVal while it writes business-field values, so the property
     * changes caused by those writes do not send a CheckRefBizFieldEvent back to the source panel.
     */
    private boolean needCheckRefField = true;

    @Override
    public void initialize() {
        super.initialize();


    }

    /**
     * The base info is written first because loadSysSettingForm reads the type and schemetype
     * values that setBaseInfo puts into the model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setBaseInfo();
        loadSysSettingForm();


    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        checkQuoteAndLockPanel();
        loadSysSettingForm();
    }

    /**
     * 检查方案是否被引用，锁定面板
     */
    private void checkQuoteAndLockPanel() {
        // Queries with only this record's id; any non-empty result means the mapping is in use,
        // and the setting panels are then opened locked.
        Long id = (Long) this.getValue("id", null);
        Map<Long, Set<Long>> dimMappingRelInterScheme = DataIntegrationQueryService.getInstance().getDimMappingRelInterScheme(getmodelId(), Collections.singletonList(id));
        if( notEmpty(dimMappingRelInterScheme)){
            this.lockSysForm = true;
        }
    }


    /**
     * Rebuilds the grid columns first, then applies visibility to the new columns. The scope
     * column is shown only for the type and scheme combinations that showRangeCol accepts.
     */
    private void updateItemStatus(){
        updateEntryShow();
        IntegrationSchemeType schemeType = getSchemeType();
        DataIntegrationType type = getType();
        this.getView().setVisible(EASDataIntegrationUtil.showRangeCol(type, schemeType), new String[]{"scope"});

        // Both account-creation-organization column groups start hidden; they are shown only when
        // a child form sends UpdateAcctOrgShowEvent.
        this.getView().setVisible(false, new String[]{"acctorgname", "acctorgnumber", "acctorggroupap"} ); //固定隐藏


        this.getView().setVisible(false, new String[]{"refacctorgname", "refacctorgnumber", "refacctorggroupap"}); //固定隐藏
    }


    /**
     * Builds the grid column metadata at run time and pushes it to the client. The column order
     * is: business field, source group, scope, hidden sourceid, organization group, assist group,
     * hidden assistid, assist organization group, target group and state. The source group labels
     * come from the scheme type, and the target labels come from EB. The exception is an OUTPUT
     * mapping with a CUSTOM scheme: there the source side is labelled as EB and the target side as
     * CUSTOM.
     */
    private void updateEntryShow(){
        IntegrationSchemeType schemeType = getSchemeType();
        DataIntegrationType type = getType();
        Pair<String, Boolean> fieldGroupInfo;
        if(type ==  DataIntegrationType.OUTPUT && schemeType == IntegrationSchemeType.CUSTOM){
            //目标方案 为 EB标准基础数据项 故源方案需要取 EB方案对应的
            fieldGroupInfo = getFieldGroupInfoByScheme(IntegrationSchemeType.EB);
        }else {
            fieldGroupInfo = getFieldGroupInfoByScheme(schemeType);
        }

        // A fresh grid definition is created on every call, so each rebuild replaces all previous
        // columns rather than appending to them.
        EntryAp entryAp = CreateItemApHelper.createEntryAp(ENTRYENTITY);

        FieldAp bizFieldCol = CreateItemApHelper.getFieldAp("bizfieldcol",
                ResManager.loadKDString("业务字段（源）", "DataIntegrationMapPlugin_36", "epm-eb-formplugin", new Object[0]), true, FieldItemType.COMBO);
        entryAp.getItems().add(bizFieldCol);

        entryAp.getItems().add(buildItemGroup(fieldGroupInfo, true));

        FieldAp rangeAp = CreateItemApHelper.getFieldAp("scope", ResManager.loadKDString("范围", "DataIntegrationMapPlugin_23", "epm-eb-formplugin", new Object[0]), true, FieldItemType.COMBO);
        // Scope is mandatory, but checkMapEntryAndSelQ reads it only when showRangeCol is true, so
        // a hidden scope column does not take part in row validation.
        rangeAp.getField().setMustInput(true);
        ((ComboField) rangeAp.getField()).setItems(getRangeList());
        entryAp.getItems().add(rangeAp);

        // The hidden sourceid column keeps the id of the member picked in the source F7;
        // dealF7ClickCallBack fills it and delMemberNameDel clears it.
        FieldAp idAp = CreateItemApHelper.getFieldAp("sourceid", "idcol", true, FieldItemType.NUMBER);
        idAp.setHidden(true);
        entryAp.getItems().add(idAp);

        EntryFieldGroupAp orgGroupAp = buildItemGroup("acctorggroupap", "acctorgname", "acctorgnumber",
                ResManager.loadKDString("科目创建组织（源）", "MemberMapImpExpHandler_5", "epm-eb-formplugin", new Object[0]), false);
        // The organization cells are locked in the new, edit and view states, so they can only be
        // filled from the F7 callback's referenced object.
        orgGroupAp.getItems().forEach(item -> item.setLock("new,edit,view"));
        entryAp.getItems().add(orgGroupAp);

        // The assist group takes its label text and number-lock flag from the same pair as the
        // source group, so both follow the source scheme type.
        EntryFieldGroupAp assistGroupAp = buildItemGroup("assistgroupap", "assistname", "assistnumber",
                ResManager.loadResFormat("辅助%1（源）", "DataIntegrationMapPlugin_24",
                        "epm-eb-formplugin", new Object[]{fieldGroupInfo.p1}), fieldGroupInfo.p2);
        entryAp.getItems().add(assistGroupAp);

        FieldAp refIdAp = CreateItemApHelper.getFieldAp("assistid", "refidcol", true, FieldItemType.NUMBER);
        refIdAp.setHidden(true);
        entryAp.getItems().add(refIdAp);

        EntryFieldGroupAp refOrgGroupAp = buildItemGroup("refacctorggroupap", "refacctorgname", "refacctorgnumber",
                ResManager.loadKDString("辅助科目创建组织（源）", "MemberMapImpExpHandler_6", "epm-eb-formplugin", new Object[0]), false);
        refOrgGroupAp.getItems().forEach(item -> item.setLock("new,edit,view"));
        entryAp.getItems().add(refOrgGroupAp);



        Pair<String, Boolean> targetFieldGroupInfo;
        if(type ==  DataIntegrationType.OUTPUT && schemeType == IntegrationSchemeType.CUSTOM){
            //目标方案 为 自定义目标
            targetFieldGroupInfo = getFieldGroupInfoByScheme(IntegrationSchemeType.CUSTOM);
        }else {
            targetFieldGroupInfo = getFieldGroupInfoByScheme(IntegrationSchemeType.EB);
        }

        entryAp.getItems().add(buildItemGroup(targetFieldGroupInfo, false));

        entryAp.getItems().add(
                CreateItemApHelper.getFieldAp("state", ResManager.loadKDString("状态", "DataIntegrationMapPlugin_25",
                        "epm-eb-formplugin", new Object[0]), true, FieldItemType.CHECKBO)
        );

        //更新页面实现
        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // The control map is sent through preInvokeControlMethod with createGridColumns, which
        // makes the client redraw the grid with the columns built above.
        Map<String, Object> control = entryAp.createControl();
        clientViewProxy.preInvokeControlMethod(entryAp.getKey(), "createGridColumns", new Object[]{control});
    }

    /**
     * The item sequence runs from 0 to 2. Each item's value is the string form of its RangeEnum
     * index, which is what the scope column stores.
     */
    private List<ComboItem> getRangeList() {
        List<ComboItem> rangeList = new ArrayList<>(3);
        rangeList.add(new ComboItem(0, new LocaleString(RangeEnum.ONLY.getName()), String.valueOf(RangeEnum.ONLY.getIndex())));
        rangeList.add(new ComboItem(1, new LocaleString(RangeEnum.ALL.getName()), String.valueOf(RangeEnum.ALL.getIndex())));
        rangeList.add(new ComboItem(2, new LocaleString(RangeEnum.ALL_EXCLUDE.getName()), String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())));
        return rangeList;
    }


    private Pair<String, Boolean> getFieldGroupInfoByScheme(IntegrationSchemeType schemeType){
        return  EASDataIntegrationUtil.getFieldGroupInfoByScheme(schemeType);
    }

    @Override
    public void registerListener(EventObject e) {
        // Clicks on the three name columns are routed to click and then dealCellClick; the toolbar
        // buttons are routed to itemClick.
        super.registerListener(e);
        this.addItemClickListeners(TOOLBARID, "advcontoolbarap");
        this.addClickListeners("sourcename", "assistname", "targetname");
        // 新增行、删除行、导入、导出
        this.addItemClickListeners("btn_addrow", "btn_delrow", "btn_import", "btn_export");


    }

    /**
     * F7输入框显示事件
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {



    }

    /**
     * 设置基本信息
     */
    public void setBaseInfo() {
        //查询出打开的方案
        DataIntegrationDimMapBaseInfo mapInfo = EASDataIntegrationUtil.getOrSelMapInfo(false, getView());
        // Fetches the info of the scheme being opened and copies it into the model. A null result
        // leaves the model unchanged.
        setBaseInfo(mapInfo);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // "dimenMap" carries a serialized DataIntegrationDimMapBaseInfo string that is turned back
        // into an object and copied into the model. "importExcel" is the close callback registered
        // by importExcel.
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if("dimenMap".equals(actionId) && returnData != null){
            DataIntegrationDimMapBaseInfo mapBaseInfo = (DataIntegrationDimMapBaseInfo) ObjectSerialUtil.deSerializedBytes((String) returnData);
            setBaseInfo(mapBaseInfo);
        }else if("importExcel".equals(actionId)){
            afterImportData();
        }


    }


    /**
     * 导入完成后校验参考业务字段
     */
    private void afterImportData(){
        // Only a CUSTOM INPUT mapping needs this step. After an import, it sends the full set of
        // business-field values to the child forms. Unlike checkRefBizField, it sets no target
        // container key and ignores needCheckRefField.
        IntegrationSchemeType schemeType = getSchemeType();
        DataIntegrationType type = getType();
        if (schemeType != IntegrationSchemeType.CUSTOM || type != DataIntegrationType.INPUT){
            return;
        }

        Set<String> allBizField = selAllBizField();
        // Uses the set of distinct non-empty bizfieldcol values across all rows, the same set that
        // answers GetBizFieldKeysEvent.
        CheckRefBizFieldEvent event = new CheckRefBizFieldEvent();
        event.setBizFieldsVal(allBizField);
        callChildes(event);
    }

    /**
     * 设置基本信息
     * @param mapInfo 名称，编码，集成类型，方案类型，模型，映射分类
     */
    public void setBaseInfo(DataIntegrationDimMapBaseInfo mapInfo){
        // A null mapInfo leaves the model unchanged. The model and mapping category are
        // overwritten only when they are present, so existing values survive an info object that
        // lacks them.
        if(mapInfo != null){
            IDataModel dataModel = this.getModel();
            dataModel.setValue("number", mapInfo.getNumber());
            dataModel.setValue("name", mapInfo.getName());
            dataModel.setValue("type", mapInfo.getIntegrationType().getVal());
            dataModel.setValue("schemetype", mapInfo.getSchemeType().getVal());
            if(notEmpty(mapInfo.getModelId())){
                dataModel.setValue("modelid", mapInfo.getModelId());
            }
            if(notEmpty(mapInfo.getMapCatId())){
                dataModel.setValue("mapcat", mapInfo.getMapCatId());
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // The dirty flag is cleared before close is called again. Otherwise beforeClosed would
        // find the flag still set and show the same confirmation in a loop.
        if("closeConfirm".equals(callBackId)){
            if(evt.getResult() == MessageBoxResult.Yes){
                markValChanged(false);
                this.getView().close();
            }
        }
    }




    @Override
    public void afterBindData(EventObject e) {
        // Binding is not a user edit, so the dirty flag is reset after the columns are rebuilt.
        super.afterBindData(e);
        updateItemStatus();
        markValChanged(false);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The platform's own changed-data flag is switched off, so only the page-cache flag
        // decides whether the close confirmation appears.
        getModel().setDataChanged(false);
        if(hasValChanged()){
            this.getView().showConfirm(
                    ResManager.loadKDString("检测到有数据变动，请确认是否直接退出？",
                            "DataIntegrationMapPlugin_37", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("closeConfirm", this)
            );
            // The close is cancelled here; it goes ahead only from confirmCallBack when the user
            // answers Yes.
            e.setCancel(true);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, so the new value and row index describe
        // a single-cell change.
        Object newVal = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        // A new business-field value is checked against the child forms as a one-element set; an
        // emptied value is checked as an empty set.
        if("bizfieldcol".equals(propName)){
            delBizFieldColChange((String) newVal);
        }else if(propName.endsWith("name")){
            if(isEmpty(newVal)){
                delMemberNameDel(propName, rowIndex);
            }
        }

        // Every property change marks the form dirty, including changes made in code through
        // setValue.
        markValChanged(true);
    }


    /**
     * 清空名称时清空编码
     * @param fieldKey 名称字段
     * @param rowIndex 所在行
     */
    private void delMemberNameDel(String fieldKey, int rowIndex){
        // Clears the linked cells when a name cell is emptied. For example, clearing sourcename in
        // row 2 nulls sourcenumber, sourceid and acctorgname in row 2. Clearing targetname nulls
        // only targetnumber.
        DataIntegrationType type = getType();
        IntegrationSchemeType schemeType = getSchemeType();
        //自定义方案中，自定义一方的名称清空时不联动清空编码
        if (schemeType == IntegrationSchemeType.CUSTOM) {
            if ((type == DataIntegrationType.INPUT && ("sourcename".equals(fieldKey) || "assistname".equals(fieldKey)))
                    || (type == DataIntegrationType.OUTPUT && "targetname".equals(fieldKey))) {
                return;
            }
        }

        String numberKey = getMemberColKey(fieldKey, true);
        this.getModel().setValue(numberKey, null, rowIndex);
        if( isSourceCol(fieldKey)){
            this.getModel().setValue("sourceid", null, rowIndex);
            this.getModel().setValue("acctorgname", null, rowIndex);
        }else if("assistname".equals(fieldKey)){
            this.getModel().setValue("assistid", null, rowIndex);
            this.getModel().setValue("refacctorgname", null, rowIndex);
        }
    }

    /**
     * A null or empty key is never treated as a source column.
     */
    private boolean isSourceCol(String colKey) {
        return notEmpty(colKey) && colKey.startsWith("source");
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Tells the source panel's child form the index of the inserted row, so it can fill that
        // row's defaults.
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        if(ENTRYENTITY.equals(name)){
            int insertRow = e.getInsertRow();
            EntryNewRowEvent newRowEvent = new EntryNewRowEvent(insertRow);
            newRowEvent.setTargetContainerKey(sourcePanelKey);
            callChildes(newRowEvent);

        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        if(ENTRYENTITY.equals(name)){
            int entryRowCount = getModel().getEntryRowCount(ENTRYENTITY);
            if(entryRowCount == 0){
                EmptyRowEvent event = new EmptyRowEvent();
                event.setTargetContainerKey(sourcePanelKey);
                callChildes(event);
            }
        }
    }


    /**
     * A null or empty value becomes an empty set, so the child is still told that no business
     * field is set.
     */
    private void delBizFieldColChange(String newValue){
        checkRefBizField( isEmpty(newValue) ? Collections.emptySet() : Sets.newHashSet(newValue) );
    }


    /**
     * 校验参考业务字段
     * @param bizFieldsVal
     */
    private void checkRefBizField(Set<String> bizFieldsVal){
        // False only while updateBizFiledColVal is writing, so values pushed from a child are not
        // checked against that same child.
        if (!needCheckRefField){
            return;
        }
        CheckRefBizFieldEvent fieldEvent = new CheckRefBizFieldEvent();
        fieldEvent.setBizFieldsVal(bizFieldsVal);
        fieldEvent.setTargetContainerKey(sourcePanelKey);
        this.callChildes(fieldEvent);
    }


    /**
     * 自定义源，业务字段是否显示
     * @param event
     */
    private void dealOpenMultBizField(MulBizFieldBoxChangeEvent event){
        // An init event only sets visibility. A later close clears bizfieldcol in every row
        // without refreshing the entry cache.
        boolean open = event.isOpen();
        this.getView().setVisible(open, new String[]{"bizfieldcol"});
        if(!open && !event.isInit()){
            clearColsVal("bizfieldcol");
        }
    }

    /**
     * 参考维度业务字段是否显示
     * @param event
     */
    private void dealOpenAssistBizField(RefBizFieldBoxChangeEvent event){
        // Shows or hides the assist group. When the group is closed outside init, assist name and
        // number are cleared in every row, but assistid is kept.
        boolean open = event.isOpen();
        this.getView().setVisible(open, new String[]{"assistnumber", "assistname", "assistgroupap"});
        if(!open && !event.isInit()){
            clearColsVal("assistnumber", "assistname");
        }
    }


    /**
     * 加载系统设置界面
     */
    private void loadSysSettingForm() {
        // For INPUT, the source panel holds the form for the scheme type and the target panel
        // holds the EB form. For any other type, the source panel holds the EB form and the target
        // panel is hidden.
        DataIntegrationType type = getType();
        IntegrationSchemeType schemeType = getSchemeType();


        if (type == DataIntegrationType.INPUT) {
            //导入 源：schemeType   目标：EB
            loadSystemForm(schemeType , true);
            loadSystemForm(IntegrationSchemeType.EB , false);
            this.getView().setVisible(true, new String[]{"targetsyspanel"});

        } else {
            //导出
            loadSystemForm(IntegrationSchemeType.EB, true);
            this.getView().setVisible(false, new String[]{"targetsyspanel"});
        }

    }



    /**
     * The stored serialized setting for the chosen side is handed to the child as SystemSetting,
     * so the child restores its previous state. fillBackInfoB4Save writes these fields on save.
     * All parameters are passed as strings.
     */
    private void loadSystemForm(IntegrationSchemeType schemeType, boolean isSourceSystem) {
        String settingInfo;
        //source or target
        if (isSourceSystem) {
            settingInfo = (String) getValue("sourcesysinfo", null);
        } else {
            settingInfo = (String) getValue("targetsysinfo", null);
        }
        boolean isInputScheme = DataIntegrationType.INPUT.getVal().equals(getValue("type", null));

        loadChildForm(schemeType.getSysFormKey(), isSourceSystem ? sourcePanelKey : targetPanelKey, form -> {
            form.setCustomParam("isSourceSystem", String.valueOf(isSourceSystem));
            form.setCustomParam("isInputScheme", String.valueOf(isInputScheme));
            form.setCustomParam("SystemSetting", settingInfo);
            form.setCustomParam("SchemeType", schemeType.getVal());
            form.setCustomParam("ModelId", String.valueOf(getModelId()));
            form.setCustomParam("lockAll", String.valueOf(lockSysForm));
        });


    }


    /**
     * Nulls the given columns in every row; the entry cache is not refreshed.
     */
    private void clearColsVal(String... cols) {
        if (notEmpty(cols)) {
            batUpEntryColVal(false, cols, null);
        }
    }



    /**
     * The pair gives the label in p1 and the number-lock flag in p2. The label is then wrapped as
     * a source or target label around the fixed name and number keys of that side.
     */
    private EntryFieldGroupAp buildItemGroup(Pair<String, Boolean> fieldGroupInfo, boolean isSource){
        String groupName = fieldGroupInfo.p1;
        boolean setNumberEditBox = fieldGroupInfo.p2;

        String groupKey;
        String nameKey;
        String numberKey;
        if(isSource){
            groupKey = "sourcegroupap";
            nameKey = "sourcename";
            numberKey = "sourcenumber";
            groupName = ResManager.loadResFormat("%1（源）","DataIntegrationMapPlugin_26",
                        "epm-eb-formplugin", new Object[]{groupName});
        }else {
            groupKey = "targetgroupap";
            nameKey = "targetname";
            numberKey = "targetnumber";
            groupName = ResManager.loadResFormat("%1（目标）","DataIntegrationMapPlugin_27",
                        "epm-eb-formplugin", new Object[]{groupName});
        }

        return buildItemGroup(groupKey, nameKey, numberKey, groupName, setNumberEditBox);


    }

    /**
     * Builds a name-and-number column group. The number is mandatory except in the assist group,
     * which matches row validation, where assist numbers are not required.
     */
    private EntryFieldGroupAp buildItemGroup(String groupKey,
                                             String nameKey, String numberKey,
                                             String groupName,
                                             boolean setNumberEditBox){
        EntryFieldGroupAp groupAp = new EntryFieldGroupAp();
        groupAp.setKey(groupKey);
        groupAp.setId(groupKey);
        groupAp.setName(new LocaleString(groupName));

        FieldAp nameAp = CreateItemApHelper.getFieldAp(nameKey,
                ResManager.loadKDString("名称", "DataIntegrationMapPlugin_28",
                        "epm-eb-formplugin", new Object[0]),
                true, FieldItemType.TEXT);
        FieldAp numberAp = CreateItemApHelper.getFieldAp(numberKey,
                ResManager.loadKDString("编码", "DataIntegrationMapPlugin_29",
                        "epm-eb-formplugin", new Object[0]),
                true, FieldItemType.TEXT);
        numberAp.getField().setMustInput(!"assistnumber".equals(numberKey));

        // When the flag is set, the name uses edit style 1 and the number is locked, so the number
        // can only come from an F7 callback. Otherwise the name uses edit style 0 and the number
        // stays editable.
        if(setNumberEditBox){
            ((TextField) nameAp.getField()).setEditStyle(1);
            numberAp.setLock("new,edit,view");
        }else {
            ((TextField) nameAp.getField()).setEditStyle(0);
        }


        ((TextField) nameAp.getField()).setMaxLength(200);
        ((TextField) numberAp.getField()).setMaxLength(100);

        groupAp.getItems().add(nameAp);
        groupAp.getItems().add(numberAp);
        return groupAp;

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);



    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The item key selects the toolbar action; unknown keys do nothing.
        switch (key){
            case "btn_save":
                saveDimMemberMap();
                break;
            case "btn_addrow":{
                this.getModel().createNewEntryRow(ENTRYENTITY);
                break;
            }
            // Deletes the selected rows; with no selection it shows a tip instead. afterDeleteRow
            // then notifies the child if the grid ends up empty.
            case "btn_delrow":{
                EntryGrid entryGrid = this.getControl(ENTRYENTITY);
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows == null || selectRows.length == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。",
                            "DataIntegrationMapPlugin_6", "epm-eb-formplugin", new Object[]{}));
                    break;
                }
                this.getModel().deleteEntryRows(ENTRYENTITY, selectRows);
                break;
            }
            case "btn_import":{

                importExcel();
                break;
            }
            case "btn_export":
                exportExcel();
                break;
            // A record without an id opens the base form with TYPE locking. A saved record uses
            // TYPEANDNAME, which also locks the name.
            case "btn_baseinfo":{
                Long id = (Long) this.getValue("id", null);
                BaseFormLockType lockType = isEmpty(id) ? BaseFormLockType.TYPE : BaseFormLockType.TYPEANDNAME;
                EASDataIntegrationUtil.openMemberMapBaseForm(this.getView(), this, EASDataIntegrationUtil.getOrSelMapInfo(true, getView()), null, this.getModelId(), lockType);

                break;
            }
            default:
                break;
        }

    }

    /**
     * Both panels are asked for their settings first, and a KDBizException from either aborts the
     * import with a tip. Each setting is passed serialized only when it is non-null. The close
     * callback "importExcel" leads to afterImportData.
     */
    private void importExcel() {
        SysSettingInfo sourceSysSetting;
        SysSettingInfo targetSysSetting;
        try {
            sourceSysSetting = getSystemSetting(true);
            targetSysSetting = getSystemSetting(false);
        }catch (KDBizException e){
            this.getView().showTipNotification(e.getMessage());
            return;
        }

        Map<String, Object> param = new HashMap<>(16);
        param.put("type", getType().getVal());
        param.put("scheme", getSchemeType().getVal());
        param.put("model", getModelId());
        if (sourceSysSetting != null){
            param.put("sourceSysSetting", EASDataIntegrationUtil.serSysSetting(sourceSysSetting));
        }
        if (targetSysSetting != null){
            param.put("targetSysSetting", EASDataIntegrationUtil.serSysSetting(targetSysSetting));
        }
        param.put("importCategory", "EntryEntity");
        param.put("IMPORTHANDLERCLASSNAME", "kd.epm.eb.formplugin.dataintegration.plugin.syssetting.MemberMapImportHandler");

        CloseCallBack closeCallBack = new CloseCallBack(this, "importExcel");
        BillImpExpUtils.openImportPage(this.getView(), ENTRYENTITY,
                ResManager.loadKDString("数据集成成员映射", "DataIntegrationMapPlugin_30", "epm-eb-formplugin", new Object[0])
                , param, closeCallBack);


    }

    /**
     * Follows the same steps as importExcel: the settings are read first and a KDBizException
     * aborts with a tip. The export parameters carry no model id, and the handler class is passed
     * under the IMPORTHANDLERCLASSNAME key.
     */
    private void exportExcel() {
        SysSettingInfo sourceSysSetting;
        SysSettingInfo targetSysSetting;
        try {
            sourceSysSetting = getSystemSetting(true);
            targetSysSetting = getSystemSetting(false);
        }catch (KDBizException e){
            this.getView().showTipNotification(e.getMessage());
            return;
        }
        Map<String, Object> param = new HashMap<>(16);
        param.put("type", getType().getVal());
        param.put("scheme", getSchemeType().getVal());
        if (sourceSysSetting != null){
            param.put("sourceSysSetting", EASDataIntegrationUtil.serSysSetting(sourceSysSetting));
        }
        if (targetSysSetting != null){
            param.put("targetSysSetting", EASDataIntegrationUtil.serSysSetting(targetSysSetting));
        }
        param.put("exportCategory", "EntryEntity");
        param.put("IMPORTHANDLERCLASSNAME", "kd.epm.eb.formplugin.dataintegration.plugin.syssetting.MemberMapExportHandler");


        BillExportStart exportStart = BillImpExpStarFactory.getExportStart(ENTRYENTITY, param);
        exportStart.exportData(getView(), param);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Only clicks on controls whose key ends in "name" are handled, which covers the three
        // name columns registered in registerListener.
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if(notEmpty(key) && key.endsWith("name")){
            dealCellClick(key);
        }
    }

    /**
     * Works on the grid's current row and passes along the number already in that row. For
     * example, clicking assistname sends the assistnumber value with isRef set. Target columns go
     * to the target panel, and source and assist columns go to the source panel.
     */
    private void dealCellClick(String colKey){
        int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        DynamicObject rowInfo = getModel().getEntryRowEntity(ENTRYENTITY, currentRowIndex);

        boolean isRef = colKey.startsWith("assist");


        CellClickEvent event = new CellClickEvent(currentRowIndex, colKey, isRef);

        if(colKey.endsWith("name")){
            String numberVal = rowInfo.getString(getMemberColKey(colKey, true));
            event.setCurrentNumbVal(numberVal);
        }

        event.setTargetContainerKey(colKey.startsWith("target") ? targetPanelKey : sourcePanelKey);

        this.callChildes(event);

    }


    /**
     * Replaces every occurrence of the word, so "refacctorgname" maps to "refacctorgnumber" and
     * back.
     */
    private String getMemberColKey(String sourceKey, boolean toNumber){
        return toNumber ? sourceKey.replace("name", "number") :
                sourceKey.replace("number", "name");
    }


    @Override
    public Long getModelId() {
        return getmodelId();
    }

    /**
     * The model's modelid basedata is used first. Without it, the form's "modelid" custom
     * parameter is used, which may be null.
     */
    private Long getmodelId(){
        Object modelObj = getModel().getValue("modelid");
        if (modelObj != null) {
            return ((DynamicObject) modelObj).getLong("id");
        }

        return (Long)this.getView().getFormShowParameter().getCustomParam("modelid");

    }



    /**
     * Validation runs in this order: number rule and uniqueness, the settings of both panels, row
     * checks that also build the quote records, writing the settings back to the model, and
     * clearing the dirty flag. Any KDBizException shows a tip and stops before anything is stored.
     */
    private void saveDimMemberMap(){
        List<MemberQuoteDao> memberQuoteDaoList;
        try {
            checkNumber((String) this.getValue("number", null));
            SysSettingInfo sourceSysSetting = getSystemSetting(true);
            SysSettingInfo targetSysSetting = getSystemSetting(false);

            //校验集成方案map
            memberQuoteDaoList = checkMapEntryAndSelQ(sourceSysSetting, targetSysSetting);

            fillBackInfoB4Save(sourceSysSetting, targetSysSetting);

            markValChanged(false);
        }catch (KDBizException e){
            this.getView().showTipNotification(e.getMessage());
            return;
        }


        // The record and its member-quote records are written in one transaction. Any exception
        // marks it for rollback and is rethrown as a generic save failure, so the log entry and
        // success message appear only after a full save.
        try(TXHandle txHandle = TX.required("DataIntegrationMap")) {
            try {
                DynamicObject obj = this.getModel().getDataEntity(true);
                SaveServiceHelper.save(new DynamicObject[]{obj});

                if(notEmpty(memberQuoteDaoList)){
                    // The quote records can only get their resource id after the save, because the
                    // record id is read from the saved object.
                    Long sourceId = obj.getLong("id");
                    memberQuoteDaoList.forEach(q -> q.setResourceId(sourceId));
                    DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{memberQuoteDaoList});
                }


            } catch (Exception e) {
                txHandle.markRollback();
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("保存失败", "DataIntegrationMapPlugin_31", "epm-eb-formplugin", new Object[0]));

            }
        }

        MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "ExecuteAnalyze_16", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge(
                "数据集成成员映射保存成功", "AbstractMultiReportPlugin_143", "epm-eb-budget");
        writeLog(null, "save", opName, opDesc ,null);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "DataIntegrationMapPlugin_32", "epm-eb-formplugin", new Object[0]));



    }


    /**
     * tdim is taken from whichever side holds the EB setting: the source for OUTPUT, the target
     * otherwise. If that side is not an EbSysSetting, tdim stays null. A null setting also stores
     * null, so the saved field is cleared.
     */
    private void fillBackInfoB4Save(SysSettingInfo sourceSettingInfo, SysSettingInfo targetSettingInfo){
        IDataModel dataModel = this.getModel();
        Long dimId = null;
        if (getType() == DataIntegrationType.OUTPUT) {
            if(sourceSettingInfo instanceof EbSysSetting){
                dimId = ((EbSysSetting) sourceSettingInfo).getDim();
            }
        }else {
            if(targetSettingInfo instanceof EbSysSetting){
                dimId = ((EbSysSetting) targetSettingInfo).getDim();
            }
        }

        String sourceInfoStr = null;
        String targetInfoStr = null;
        if (sourceSettingInfo != null){
            sourceInfoStr =EASDataIntegrationUtil.serSysSetting(sourceSettingInfo);
        }
        if (targetSettingInfo != null){
            targetInfoStr = EASDataIntegrationUtil.serSysSetting(targetSettingInfo);
        }

        dataModel.setValue("tdim", dimId);
        dataModel.setValue("sourcesysinfo", sourceInfoStr);
        dataModel.setValue("targetsysinfo", targetInfoStr);

    }


    /**
     * The result is read as soon as callChildes returns, so the child in the chosen panel must
     * fill it during that call. A child may throw KDBizException, and the callers catch it.
     */
    private SysSettingInfo getSystemSetting(boolean isSource){
        SysSettingSelEvent event = new SysSettingSelEvent();

        event.setTargetContainerKey(isSource ? sourcePanelKey : targetPanelKey);

        this.callChildes(event);
        return event.getResult();
    }

    /**
     * The number rule is checked on the model's number. Uniqueness is checked with the passed
     * number within the same model in eb_integration_map, leaving out this record by its own id.
     */
    private void checkNumber(String schemeName){

        String errorInfo = NumberCheckUtils.checkNumberRule((String) this.getModel().getValue("number"));
        if(notEmpty(errorInfo)){
            throw new KDBizException(errorInfo);
        }

        QFilter ctIdQf = new QFilter("modelid", "=", getmodelId());

        ctIdQf.and(new QFilter("number", "=", schemeName));
        ctIdQf.and(new QFilter("id", "!=", this.getValue("id", null)));//排除本身
        if (QueryServiceHelper.exists("eb_integration_map", new QFilter[]{ctIdQf})) {
            throw new KDBizException(ResManager.loadKDString("保存失败，方案编码已存在。", "DataIntegrationMapPlugin_16", "epm-eb-formplugin", new Object[0]));
        }


    }

    /**
     * 检查
     * @param sourceSysSetting 源头系统配置
     * @param targetSysSetting 目标系统配置
     * @return 返回需要保存的
     */
    private List<MemberQuoteDao> checkMapEntryAndSelQ(SysSettingInfo sourceSysSetting,
                                                      SysSettingInfo targetSysSetting){
        // Returns the quote records that saveDimMemberMap stores after the save. A null source
        // setting returns an empty list and skips all row checks.
        List<MemberQuoteDao > memberQuoteDaoList = new ArrayList<>(16);

        if(sourceSysSetting == null){
            return memberQuoteDaoList;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if(entryEntity.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("维度成员映射不能为空。", "DataIntegrationMapPlugin_20",
                    "epm-eb-formplugin", new Object[0]));
        }

        Map<String, Integer> existSourceInfo = new HashMap<>(entryEntity.size());

        // Counted from 1 so that error messages give row numbers as the user sees them.
        int rowIndex = 1;

        // The business field is required only when the source is an EAS setting using multiple
        // business fields. The assist number joins the row key only when the source setting uses a
        // reference field.
        boolean checkBizField = (sourceSysSetting instanceof EasSysSetting && ((EasSysSetting) sourceSysSetting).isUseMulBizField());
        boolean checkRef = sourceSysSetting.isUseRefField();
        // Quoted members come from the EB side: source numbers when the scheme type is EB, target
        // numbers otherwise. Reference members are collected only for EB.
        boolean ebOnSource = getSchemeType() == IntegrationSchemeType.EB;

        List<String> dimMembers = new LinkedList<>();
        List<String> refDimMembers = new LinkedList<>();

        Set<String> bizFieldKeys = new HashSet<>(16);

        boolean showRange = EASDataIntegrationUtil.showRangeCol(getType(), getSchemeType());

        for(DynamicObject row : entryEntity ){
            String sourceNumber = row.getString("sourcenumber");
            String targetNumber = row.getString("targetnumber");
            String acctOrgNumber = row.getString("acctorgnumber");

            String bizFieldKey = row.getString("bizfieldcol");
            // Scope counts towards the row key only when the scope column is shown; a hidden scope
            // always becomes an empty string.
            String rangeStr = showRange ? row.getString("scope") : null;


            bizFieldKey = bizFieldKey == null ? "" : bizFieldKey;
            rangeStr = rangeStr == null ? "" : rangeStr;
            acctOrgNumber = acctOrgNumber == null ? "":acctOrgNumber;

            boolean anyBlank1 = StringUtils.isAnyBlank(sourceNumber, targetNumber);
            boolean anyBlank2 = checkBizField && isEmpty(bizFieldKey);


            //查重标识  范围+多业务值+源编码+科目创建组织
            bizFieldKeys.add(bizFieldKey);
            // Builds the duplicate key from scope, business field, source number and organization.
            // For example, row 1 with scope "1", no business field and source "1001" gives
            // "1!!1001!". If row 3 gives the same key, the error names rows 1 and 3.
            String rowStr = rangeStr+"!"+bizFieldKey+"!"+sourceNumber+"!"+acctOrgNumber ;
            if(checkRef){
                String refNumber = row.getString("assistnumber");
                rowStr += "!"+refNumber;
                //使用eb方案才需要记录参考维度成员引用
                if(ebOnSource){
                    refDimMembers.add(refNumber);
                }

            }

            if(anyBlank1 || anyBlank2){
                throw new KDBizException(ResManager.loadResFormat("第%1行有数据未填写完整", "DataIntegrationMapPlugin_33", "epm-eb-formplugin", new Object[]{rowIndex}));
            }

            // put returns the row that already held this key, which serves as both the duplicate
            // test and the index of the first matching row.
            Integer existRowIndex = existSourceInfo.put(rowStr, rowIndex);
            if(existRowIndex != null){
                throw new KDBizException(ResManager.loadResFormat("第%1行与第%2行的源编码配置冲突", "DataIntegrationMapPlugin_34",
                        "epm-eb-formplugin", new Object[]{existRowIndex, rowIndex}));
            }
            dimMembers.add(ebOnSource? sourceNumber : targetNumber );

            rowIndex ++ ;
        }

        // Runs only after every row has passed, so row errors are reported before cross-scheme
        // field errors.
        checkBizFieldContains(bizFieldKeys);

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        // One quote record is built for the main dimension and, when collected, one for the
        // reference dimension; either can be null and is then left out.
        if (dimMembers.size() > 0) {
            MemberQuoteDao memberQuoteDao = toQuoteInfo(modelCacheHelper, dimMembers,
                    ebOnSource? sourceSysSetting:targetSysSetting, false);
            if(memberQuoteDao != null){
                memberQuoteDaoList.add(memberQuoteDao);
            }
        }
        if(refDimMembers.size() > 0){
            //这边只有使用eb方案时才会有参考维度
            MemberQuoteDao memberQuoteDao = toQuoteInfo(modelCacheHelper, refDimMembers,
                    sourceSysSetting, true);
            if(memberQuoteDao != null){
                memberQuoteDaoList.add(memberQuoteDao);
            }
        }

        return memberQuoteDaoList;
    }


    /**
     * 检查源维度业务字段在集成方案表体里面是否都有对应的
     * @param bizFieldKeys 当前映射关系表格内涉及的业务字段信息
     */
    private void checkBizFieldContains(Set<String> bizFieldKeys){
        // Empty values are removed first; if no row sets a business field, no check is needed.
        bizFieldKeys.remove(null);
        bizFieldKeys.remove("");

        if (bizFieldKeys.isEmpty()){
            //当前映射内源维度业务字段一个都没设置
            return;
        }

        IntegrationSchemeType schemeType = getSchemeType();
        DataIntegrationType type = getType();

        // Only CUSTOM INPUT mappings are checked against the integration schemes that use them.
        if (!(schemeType == IntegrationSchemeType.CUSTOM && type == DataIntegrationType.INPUT)){
            //导入  自定义推EB才需要检查
            return;
        }

        // For each integration scheme referring to this mapping, the query returns the source
        // fields it uses. A scheme whose fields share nothing with the mapping's fields blocks the
        // save. For example, mapping fields {A, B} pass against {B, D} but fail against {C}.
        Map<Long, Set<String>> refSchemeInfo = DataIntegrationQueryService.getInstance()
                .getCusDimMappingRelInterSchemeSourceField(getmodelId(), (Long)this.getValue("id", null));

        if(notEmpty(refSchemeInfo)){
            for(Map.Entry<Long, Set<String>> entry : refSchemeInfo.entrySet()){
                if(Collections.disjoint(bizFieldKeys, entry.getValue())){
                    String schemeName = (String) CommonServiceHelper.getValueFromDB("eb_integration", "name","id",
                            new Object[]{entry.getKey()});
                    throw new KDBizException(ResManager.loadResFormat("采集方案“%1”中配置的业务字段与当前映射中的业务字段不存在交集，不可保存。",
                            "DataIntegrationMapPlugin_35", "epm-eb-formplugin", new Object[]{ schemeName}));
                }
            }
        }


    }


    /**
     * 转换成成员引用对象
     * @param memberNums
     * @param setting
     * @return
     */
    private MemberQuoteDao toQuoteInfo(IModelCacheHelper modelCacheHelper, List<String> memberNums,
                                       SysSettingInfo setting, boolean isRef){
        // Returns null unless the setting is an EbSysSetting and at least one number resolves to a
        // member. The reference view and dimension are used when isRef is true. A missing dataset
        // id becomes 0L. The resource id starts as 0L until saveDimMemberMap sets it to the saved
        // record id.
        MemberQuoteDao quoteDao = null;
        //目前只处理EB方案
        if (setting instanceof EbSysSetting) {
            EbSysSetting ebSysSetting = (EbSysSetting) setting;
            Long viewId = isRef ? ebSysSetting.getRefView() : ebSysSetting.getView();

            Dimension dimension = modelCacheHelper.getDimension(isRef ? ebSysSetting.getRefDim() : ebSysSetting.getDim());
            if (dimension != null) {
                List<Long> memberIds = dimension.getMemberByNumbers(viewId, memberNums)
                        .stream().map(BaseCache::getId).collect(Collectors.toList());
                if(memberIds.size() > 0){
                    Long datasetId = isRef ? ebSysSetting.getRefDataset() : ebSysSetting.getDataset();
                    if (datasetId == null){
                        datasetId = 0L;
                    }
                    quoteDao = new MemberQuoteDao(modelCacheHelper.getModelobj().getId(),
                            datasetId, dimension.getId(),
                            memberIds, MemberQuoteResourceEnum.Integration_Mapping, 0L);
                }
            }
        }
        return quoteDao;
    }


    /**
     * Converts the stored type string to the enum through DataIntegrationType.getTypeByVal.
     */
    private DataIntegrationType getType(){
        String typeVal = (String) getValue("type", null);
        return DataIntegrationType.getTypeByVal(typeVal);
    }

    private IntegrationSchemeType getSchemeType(){
        String typeVal = (String) getValue("schemetype", null);
        return IntegrationSchemeType.getTypeByVal(typeVal);
    }


    @Override
    public void onCall(PCPageEvent event) {
        if(event instanceof RefBizFieldBoxChangeEvent){
            dealOpenAssistBizField((RefBizFieldBoxChangeEvent) event);

        }else if(event instanceof MulBizFieldBoxChangeEvent){
            dealOpenMultBizField((MulBizFieldBoxChangeEvent) event);

        }else if(event instanceof UpBizFieldListEvent){
            updateBizFieldList((UpBizFieldListEvent) event);

        }else if(event instanceof F7ClickCallBackEvent){
            dealF7ClickCallBack((F7ClickCallBackEvent) event);

        }else if(event instanceof SysSettingChangeEvent){
            dealSysSettingChange((SysSettingChangeEvent) event);
        }else if(event instanceof UpBizFieldValEvent){
            updateBizFiledColVal((UpBizFieldValEvent) event);
        }else if(event instanceof GetBizFieldKeysEvent){
            GetBizFieldKeysEvent keysEvent = (GetBizFieldKeysEvent) event;
            Set<String> allBizField = selAllBizField();
            keysEvent.setBizFieldKeys(allBizField);
        }else if(event instanceof DataChangeEvent){
            markValChanged(true);
        }else if(event instanceof UpdateAcctOrgShowEvent){
            updateAcctOrgShow((UpdateAcctOrgShowEvent) event);
        }
    }

    /**
     * Shows or hides either the reference organization group or the source organization group.
     * Hiding outside init also clears that group's name and number cells in every row.
     */
    private void updateAcctOrgShow(UpdateAcctOrgShowEvent event){
        boolean showCol = event.isShowCol();
        if(event.isRef()){
            this.getView().setVisible(showCol, new String[]{"refacctorgnumber", "refacctorgname", "refacctorggroupap"});
        }else {
            this.getView().setVisible(showCol, new String[]{"acctorgnumber", "acctorgname", "acctorggroupap"});

        }

        if(!showCol){
            if( !event.isInit()){
                if(event.isRef()){
                    clearColsVal("refacctorgnumber", "refacctorgname");
                }else {
                    clearColsVal("acctorgnumber", "acctorgname");
                }
            }
        }
    }



    /**
     * 修改值变动状态
     */
    private void markValChanged(boolean changed){
        // The dirty state is kept in the page cache as the presence of the "hasValChanged" key.
        // The key is written only if it is missing and removed when the state is cleared.
        if (changed){
            if(!hasValChanged()){
                getPageCache().put("hasValChanged", "true");
            }
        }else {
            getPageCache().remove("hasValChanged");
        }

    }

    private boolean hasValChanged(){
        String result = getPageCache().get("hasValChanged");
        return  notEmpty(result);
    }

    /**
     * Returns distinct non-empty bizfieldcol values; an empty grid gives an empty set.
     */
    private Set<String> selAllBizField(){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        Set<String> allKeys = new HashSet<>(entryEntity.size());
        for(DynamicObject row : entryEntity){
            String val = row.getString("bizfieldcol");
            if(notEmpty(val)){
                allKeys.add(val);
            }
        }

        return allKeys;
    }



    /**
     * Column keys come from the lower-cased enum name: SOURCE gives sourcename and sourcenumber,
     * and ASSIST gives assistname and assistnumber. Any other type, which the code comments call
     * the target, clears only name and number because there is no target id column. The cleared
     * values are written to the entry cache.
     */
    private void dealSysSettingChange(SysSettingChangeEvent event){
        EntryFieldType fieldType = event.getFieldType();
        String preKey = fieldType.name().toLowerCase();
        String nameKey = preKey+"name";
        String numberKey = preKey+"number";
        if(fieldType == EntryFieldType.SOURCE){
            batUpEntryColVal(true, new String[]{nameKey, numberKey, "sourceid"}, null);
        }else if(fieldType == EntryFieldType.ASSIST){
            batUpEntryColVal(true, new String[]{nameKey, numberKey, "assistid"}, null);
        }else {
            //目标
            batUpEntryColVal(true, new String[]{nameKey, numberKey}, null);
        }
    }


    /**
     * 点击F7后的回传值设置
     * @param event
     */
    private void dealF7ClickCallBack(F7ClickCallBackEvent event){
        // Writes to the grid's current row, not to a row carried by the event. A null F7 value or
        // a non-name column key changes nothing.
        String nameKey = event.getColKey();
        if(isEmpty(nameKey) || !nameKey.endsWith("name")){
            return;
        }
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        MemberMapF7ValPojo f7Val = event.getF7Val();
        String numberKey = getMemberColKey(nameKey, true);
        String idKey = getIdKey(nameKey);
        if (f7Val != null ) {
            getModel().setValue(nameKey, f7Val.getName(), rowIndex);
            getModel().setValue(numberKey, f7Val.getNumber(), rowIndex);
            if(idKey != null){
                getModel().setValue(idKey, f7Val.getId(), rowIndex);
            }

            // For a source pick with the scope column shown, a leaf member sets scope to ONLY and
            // any other member sets it to ALL.
            if(nameKey.startsWith("source")){
                if(EASDataIntegrationUtil.showRangeCol(getType(), getSchemeType())){
                    this.getModel().setValue("scope",
                            f7Val.isLeaf() ? RangeEnum.ONLY.getIndex()
                                    :RangeEnum.ALL.getIndex(),
                            rowIndex);
                }
            }

            //科目创建组织
            BasedataPojo refObj = f7Val.getRefObj();
            // The referenced object fills the assist organization columns for assist picks and the
            // source organization columns otherwise.
            if(refObj != null){
                boolean isRef = nameKey.startsWith("assist");
                getModel().setValue(isRef ? "refacctorgname" : "acctorgname", refObj.getName(), rowIndex);
                getModel().setValue(isRef ? "refacctorgnumber" : "acctorgnumber", refObj.getNumber(), rowIndex);
            }

        }
    }


    /**
     * Maps sourcename to sourceid and assistname to assistid; target keys return null because
     * targets have no id column.
     */
    private String getIdKey(String nameKey){
        if(isEmpty(nameKey) || nameKey.startsWith("target")){
            return null;
        }

        return nameKey.replace("name", "id");
    }




    /**
     * Outside init, bizfieldcol is cleared in every row before the combo items are replaced, so no
     * row keeps a value missing from the new list.
     */
    private void updateBizFieldList(UpBizFieldListEvent event){
        if (!event.isInit()) {
            //清空业务字段值
            batUpEntryColVal(true, new String[]{"bizfieldcol"}, new Object[]{null});
        }

        ComboEdit comboEdit = this.getControl("bizfieldcol");

        comboEdit.setComboItems(event.getFieldList());
    }


    /**
     * A row index of -1 writes the value to every row; any other index writes only that row. The
     * reference check is paused during the write.
     */
    private void updateBizFiledColVal(UpBizFieldValEvent event){
        needCheckRefField = false;
        if(event.getRowIndex() != -1){
            getModel().setValue("bizfieldcol",
                    event.getFieldVal(), event.getRowIndex());
        }else {
            batUpEntryColVal(true, new String[]{"bizfieldcol"},
                    new Object[]{event.getFieldVal()});
        }
        needCheckRefField = true;
    }

    /**
     * Writes straight to the row objects: with null values every column is nulled, otherwise
     * values[i] goes to cols[i], so values must be at least as long as cols. The entry cache is
     * refreshed only on request, and the grid view is always refreshed. An empty grid is left
     * untouched.
     */
    private void batUpEntryColVal(boolean updateCache, String[] cols, Object[] values){
        DynamicObjectCollection entryRows = getModel().getEntryEntity(ENTRYENTITY);
        if (notEmpty(entryRows)) {
            entryRows.forEach(row -> {
                for(int i = 0;i < cols.length; i++){
                    row.set(cols[i], values == null ? null : values[i]);
                }
            });
            // Needed when rows other than the current one change, so the cache matches the edited
            // row objects before the view is refreshed.
            if(updateCache){
                //updateCache 当修改非当前行 数据时需要 更新
                getModel().updateEntryCache(entryRows);
            }
            this.getView().updateView(ENTRYENTITY);
        }
    }




}
