/*
 * Edits one dimension-member mapping record: the header picks a model, a dimension and a business
 * base-data type (or a per-row type when multi-category mode is on), plus an optional auxiliary
 * type, and the grid "entryentity" pairs each dimension member with a business record.
 * beforeBindData seeds the type registrations and fills the type combos, and afterBindData sets
 * field visibility and shows stored gl_org types as bos_org. propertyChanged reacts to header
 * edits, often through a confirm dialog whose answer returns in confirmCallBack. click opens
 * pickers whose results come back through closedCallBack into fillBizmember or fillDimmember. On
 * save, beforeDoOperation validates and writes bos_org back as gl_org, and afterDoOperation turns
 * it back; page-cache keys "oldData", "modify", "status", "dim_cache" and "numberAndlongnumber"
 * carry state between these events.
 */
package kd.epm.eb.formplugin.dataAcquisition.memberMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

/**
 * 维度成员映射插件
 */
public class EbDimMemberMapPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener, BasedataFuzzySearchListener {
    /**
     * Dimension numbers that initDimension leaves out of the dimension combo, so these system
     * dimensions can never be chosen for mapping.
     */
    private final static Set<String> exclude = Sets.newHashSet(
            SysDimensionEnum.Scenario.getNumber(),
            SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.Process.getNumber(),
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.InternalCompany.getNumber(),
            SysDimensionEnum.Metric.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber());

    /**
     * Header combo holding the chosen dimension number; its items are built per model by
     * initDimension.
     */
    private static final String DIMENSION = "dimnumber";
    /**
     * Page-cache key for a base64-serialized map of dimension number to name, written by
     * initDimension and read by updateDimName when saving.
     */
    private static final String DIMENSION_CACHE = "dim_cache";
    /**
     * Header type field used when multi-category mode is off; its value is a form id such as
     * bos_org, fed to the business picker.
     */
    private static final String BIZBASEDATA = "businessbasedata";
    /**
     * Entry-row field holding the picked dimension member's primary key.
     */
    private static final String ENTRY_DIMMEMBER = "dimmember";
    /**
     * Entry-row field holding the picked business record's id, parsed as a Long in fillBizmember.
     */
    private static final String ENTRY_BIZMEMBER = "bizmember";
    /**
     * Entry-row id of the picked auxiliary business record, set when the auxiliary picker returns.
     */
    private static final String ENTRY_BIZMEMBEREXT = "bizmemberext";
    private static final String BTN_TOOLBAR = "advcontoolbarap";
    private static final String BTN_ADDLINE = "addentry";
    private static final String BTN_DELLINE = "deleteentry";
    private static final String BTN_TBMAIN = "tbmain";
    /**
     * Toolbar item key that opens the type registration list in a new tab.
     */
    private static final String BTN_REIGST = "reigst";
    private static final String BASEDATAFIELD = "basedatafield";
    private static final String BASENAME = "basename";
    /**
     * Entry text fields that are clicked rather than typed into: click() opens the matching picker
     * for each.
     */
    private static final String SHOWBIZMEMBER = "showbizmember";
    private static final String SHOWDIMMEMBER = "showdimmember";
    private static final String BUSINESSBASEDATAEXT = "businessbasedataext";
    /**
     * Header switch that shows the auxiliary type and its columns; turning it on or off can clear
     * the grid after confirmation.
     */
    private static final String USEASSISTDATA = "useassistdata";
    private static final String SHOWBIZMEMBEREXT = "showbizmemberext";
    private static final String BIZNUMBEREXT = "biznumberext";
    /**
     * Per-row type field used instead of the header type when USEMOREBUSSDATA is on;
     * getBussdataNumber reads it from the selected row.
     */
    private static final String MOREBUSSDATA = "morebussdata";
    /**
     * Header switch for multi-category mode, in which each row carries its own base-data type.
     */
    private static final String USEMOREBUSSDATA = "usemorebussdata";
    /**
     * Callback ids for the clear-the-grid confirm dialogs; confirmCallBack dispatches on them to
     * clear lines or restore the prior value.
     */
    private static final String DIM_ENTRY_CLEAR = "dim_clear_line";
    private static final String BIZ_ENTRY_CLEAR = "biz_clear_line";
    private static final String BIZ_ENTRYEXT_CLEAR = "biz_clearext_line";
    /**
     * Entity ids that changeFormId uses in place of bos_org and bos_adminorg when loading the
     * picked record and testing whether it has children.
     */
    public static final String BOS_ORG_STRUCTURE = "bos_org_structure";
    public static final String BOS_ADMINORG_STRUCTURE = "bos_adminorg_structure";
    public static final String YES = "Yes";
    /**
     * Set by fillBizmember from isLevelData and read by getSelectFiled and isLeaf within the same
     * call, so those two depend on isLevelData having run first.
     */
    private boolean islevel;
    public static final String DATASET="dataset";
    public static final String ENTRYENTITY_STRING="entryentity";

    /**
     * Registers "model" as a custom control so that onGetControl supplies the specially built
     * BasedataEdit for it.
     */
    public void initialize() {
        super.initialize();
        this.getView().addCustomControls(new String[]{"model"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit showbiz = this.getControl(SHOWBIZMEMBER);
        showbiz.addClickListener(this);
        TextEdit showbizExt = this.getControl(SHOWBIZMEMBEREXT);
        showbizExt.addClickListener(this);
        TextEdit showdim = this.getControl(SHOWDIMMEMBER);
        showdim.addClickListener(this);
        this.addItemClickListeners(BTN_TOOLBAR,BTN_TBMAIN);
        BasedataEdit dataSet=this.getControl(DATASET);
        // The dataset control may be absent from the layout, so its listener is only added when
        // getControl finds it.
        if(dataSet!=null)
        {
            dataSet.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Swaps a stored gl_org auxiliary type to bos_org for display. Setting "modify" first makes
     * initBizMember consume the flag instead of asking to clear the grid, and resetting the dirty
     * flag keeps the swap from counting as a user edit.
     */
    private void transToBosOrg() {
        IDataModel dataModel = getModel();
        if (dataModel == null) {
            return;
        }

        Object value = dataModel.getValue(BUSINESSBASEDATAEXT);
        if (value instanceof String) {
            String businessStr = (String) value;
            if ("gl_org".equals(businessStr)) {
                this.getPageCache().put("modify","1");
                dataModel.setValue(BUSINESSBASEDATAEXT, "bos_org");
                this.getModel().setDataChanged(false);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.firstAddPreset();
        initBusinessbasedata(BIZBASEDATA);
        initBusinessbasedata(MOREBUSSDATA);
        initBusinessbasedataExt();
        BaseShowParameter param = (BaseShowParameter)this.getView().getFormShowParameter();
        // Outside ADDNEW the dimension combo is rebuilt from the saved model and the number is
        // locked so an existing record keeps its code.
        if(param != null && BillOperationStatus.ADDNEW.getValue() != param.getStatus().getValue()) {
            DynamicObject model = (DynamicObject)this.getModel().getValue("model");
            if(model != null) {
                this.initDimension(model);
            }

            this.getView().setEnable(Boolean.valueOf(false), new String[]{"number"});
        }

        // The dataset field is shown only when the current application is BGM.
        if(ApplicationTypeEnum.BGM != ModelUtil.queryApp(getView())){
            getView().setVisible(false,DATASET);
        }

        // The model is never editable here; new records get it from KEY_MODEL_ID in
        // afterCreateNewData.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"model"});
    }

    /**
     * 绑定数据完成
     *
     */
    @Override
    public void afterBindData(EventObject e) {
        // Runs after data is bound: rebuilds the dimension list, records edit status, then sets
        // visibility and shows gl_org values as bos_org.
        super.afterBindData(e);
        this.getView().setVisible(Boolean.valueOf(false), new String[]{"bar_new"});
        // initDimension is repeated here so records opened in ADDNEW status with a preset model
        // also get their dimension list.
        if(this.getModel().getValue("model") != null) {
            this.initDimension(this.getSelModel());
        }

        String number = (String)this.getModel().getValue("number");
        // A non-empty number marks the record as existing; validate then skips its
        // duplicate-number check.
        if(StringUtils.isNotEmpty(number)) {
            this.getPageCache().put("status", "modify");
        }
        this.showdata();
        setEnable();
        showMorebussdata();
        showBnussData();
        modifyMorebussdata();

    }

    /**
     * Shows stored gl_org values as bos_org. Rows are changed directly on the entity, while header
     * values go through setValue with "modify" set so initBizMember does not raise its
     * clear-the-grid confirm. The dirty flag is reset at the end so opening a record does not
     * count as an edit.
     */
    private void modifyMorebussdata() {
        DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : entity) {
            String value= (String)dynamicObject.get("morebussdata");
            if("gl_org".equals(value)){
                dynamicObject.set("morebussdata","bos_org");
            }
        }
        String businessbasedata= (String)getModel().getValue("businessbasedata");
        if(StringUtils.isNotEmpty(businessbasedata) && "gl_org".equals(businessbasedata)){
            this.getPageCache().put("modify","1");
            getModel().setValue("businessbasedata","bos_org");
        }
        String businessbasedataext= (String) getModel().getValue("businessbasedataext");
        if(StringUtils.isNotEmpty(businessbasedataext) && "gl_org".equals(businessbasedataext)){
            this.getPageCache().put("modify","1");
            getModel().setValue("businessbasedataext","bos_org");
        }
        getView().updateView(ENTRYENTITY_STRING);
        this.getModel().setDataChanged(false);
    }

    /**
     * Shows either the header type field or the per-row type column, never both, depending on
     * multi-category mode.
     */
    private void showBnussData() {
        // getAssistDataValue unboxes the switch, so the field must hold a non-null Boolean here.
        boolean usemorebussdata = getAssistDataValue(USEMOREBUSSDATA);
        if(usemorebussdata){
            getView().setVisible(false,BIZBASEDATA);
            getView().setVisible(true,MOREBUSSDATA);
        }else{
            getView().setVisible(true,BIZBASEDATA);
            getView().setVisible(false,MOREBUSSDATA);
        }
    }

    /**
     * 新建数据后事件
     *
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // New records start with auxiliary and per-row type fields hidden; the model comes from
        // custom parameter KEY_MODEL_ID when it is present and not 0, and setting it fires
        // propertyChanged, which loads the dimensions.
        super.afterCreateNewData(e);
        this.getView().setVisible(Boolean.valueOf(false), new String[]{"businessbasedataext", "showbizmemberext", "biznumberext","morebussdata"});
        Long modelId = (Long)PluginUtils.getCustomParams(this.getView(), "KEY_MODEL_ID");
        if(modelId != null && modelId.longValue() != 0L) {
            this.getModel().setValue("model", modelId);
        }
    }

    private void setEnable() {
        // In view status, save, add-row and delete-row are disabled so the record is read-only.
        if (this.getView().getFormShowParameter().getStatus().getValue() == OperationStatus.VIEW.getValue()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"bar_save", "addentry", "deleteentry"});
        }
    }

    /**
     * 导入事件
     *
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Import copies the type's registered name into businessbasedataname and rebuilds the grid
        // from the source JSON, reading bizName, dimName, bizid and dimid from each element of
        // "entryentity".
        super.beforeImportData(e);
        String businessbasedata= (String)e.getSourceData().get("businessbasedata");
        // Looks up the registered display name of the imported type by its form id.
        DynamicObject dynamicObject=QueryServiceHelper.queryOne("eb_registmappingbill",BASENAME,new QFilter[]{
                new QFilter(BASEDATAFIELD,"=",businessbasedata)
        });
        this.getModel().setValue("businessbasedataname",dynamicObject.getString(BASENAME));
        JSONArray entryentityArray = (JSONArray) e.getSourceData().get(ENTRYENTITY_STRING);
        for(int i=0;i<entryentityArray.size();i++){
            // Row i is created and then read back by index i, which matches only while the grid
            // starts the import empty.
            this.getModel().createNewEntryRow(ENTRYENTITY_STRING);
            JSONObject entryentityJason = (JSONObject)entryentityArray.get(i);
            DynamicObject entryentity = this.getModel().getEntryRowEntity(ENTRYENTITY_STRING, i);
            entryentity.set(SHOWBIZMEMBER,entryentityJason.getString("bizName"));
            entryentity.set(SHOWDIMMEMBER,entryentityJason.getString("dimName"));
            entryentity.set(ENTRY_BIZMEMBER,entryentityJason.getString("bizid"));
            entryentity.set(ENTRY_DIMMEMBER,entryentityJason.getString("dimid"));
        }
    }

    /**
     * After import the cache under CONTROL_MAPPING_CACHE1 is dropped so later mapping reads reload
     * the stored data.
     */
    public void afterImportData(ImportDataEventArgs e) {
        CacheServiceHelper.remove("CONTROL_MAPPING_CACHE1");
    }

    /**
     * Rebuilds the items of the given type combo (header type or per-row type) from the
     * registration list.
     */
    private void initBusinessbasedata(String data) {
        ItemClassTypeEdit itemc = (ItemClassTypeEdit) getControl(data);
        List<ComboItem> com = new ArrayList<ComboItem>(16);
        queryBaseDataAndSetItem(com,data);
        itemc.setComboItems(com);
    }

    /**
     * Rebuilds the auxiliary type combo; because queryBaseDataAndSetItem leaves out the current
     * header type, propertyChanged reruns this whenever businessbasedata changes.
     */
    private void initBusinessbasedataExt() {
        ItemClassTypeEdit itemc = (ItemClassTypeEdit) getControl(BUSINESSBASEDATAEXT);
        List<ComboItem> com = new ArrayList<ComboItem>(16);
        queryBaseDataAndSetItem(com,BUSINESSBASEDATAEXT);
        itemc.setComboItems(com);
    }

    /**
     * Reads every registration (filter 1 = 1) into a map keyed by form id, so duplicate
     * registrations of one form keep the last name read. Each entry becomes a combo item captioned
     * by getLocaleString. For the auxiliary combo the current header type is skipped; for example,
     * with bd_customer as the header type the auxiliary list has no bd_customer.
     */
    private void queryBaseDataAndSetItem(List<ComboItem> com,String key) {
        DynamicObjectCollection query = QueryServiceHelper.query("eb_registmappingbill", BASEDATAFIELD + "," + BASENAME, new QFilter[]{
                new QFilter("1", "=", 1)
        });
        Map<String, String> map=new HashMap<>(16);
        query.forEach(m->{
            String s = map.put(m.getString(BASEDATAFIELD), m.getString(BASENAME));
        });

        // The header type is read once here and only used to filter the auxiliary list.
        Object value=getModel().getValue(BIZBASEDATA);

        for (Map.Entry<String, String> entry : map.entrySet()) {
            ComboItem comboItem = new ComboItem();

            String basedataDefaultName = entry.getValue();
            String baseId=entry.getKey();
            LocaleString name =getLocaleString(basedataDefaultName,baseId);
            comboItem.setCaption(name);
            comboItem.setValue("bos_org".equals(baseId) ? "bos_org" : baseId);
            if(key.equals(BUSINESSBASEDATAEXT))
            {
                if(value!=null && value.toString().equals(baseId))
                {
                    continue;
                }
            }

            com.add(comboItem);
        }
    }

    /**
     * Finds a caption for a registered form id. If the id is known as neither a Form nor an
     * Entity, the registered name is used; otherwise the entity's display name is used, falling
     * back to the registered name when no entity type is returned.
     */
    private LocaleString getLocaleString(String basedataDefaultName, String baseId) {
        String idByNumber = MetadataDao.getIdByNumber(baseId, MetaCategory.Form);

        if(StringUtils.isEmpty(idByNumber)){
            idByNumber = MetadataDao.getIdByNumber(baseId, MetaCategory.Entity);
            if(StringUtils.isEmpty(idByNumber)){
                LocaleString name = new LocaleString(basedataDefaultName);
                return name;
            }
        }

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(baseId);
        LocaleString name;
        if(entityType != null){
            name = entityType.getDisplayName();
        }else {
            name = new LocaleString(basedataDefaultName);
        }

        return name;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if("basedatafield".equals(actionId) && "success".equals(e.getReturnData())) {
            initBusinessbasedata(BIZBASEDATA);
        }

        if(SHOWBIZMEMBER.equals(actionId)){
            this.fillBizmember(e,actionId);
        }

        if(SHOWDIMMEMBER.equals(actionId)){
            this.fillDimmember(e,actionId);
        }

        if(SHOWBIZMEMBEREXT.equals(actionId)){
            this.fillBizmember(e,actionId);
        }

        if("basedatafield".equals(actionId) && "save".equals(e.getReturnData()))
        {
            this.getView().showSuccessNotification(ResManager.loadKDString("注册成功", "EbDimMemberMapPlugin_35", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Writes the first record picked in the member picker into the first selected grid row (id,
     * number and name), then caches member long numbers for the dimension.
     */
    private void fillDimmember(ClosedCallBackEvent e,String key) {
        ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection)e.getReturnData();
        if(selectedRowCollection!=null && selectedRowCollection.size()!=0) {
            ListSelectedRow returnData = selectedRowCollection.get(0);
            DynamicObjectCollection entryentity = (DynamicObjectCollection)this.getModel().getEntryEntity("entryentity");
            EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
            // Precondition: a grid row is selected, since selectRows[0] names the row to fill; the
            // picker is opened from a row's field, which selects it.
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObject dynamicObject = (DynamicObject)entryentity.get(selectRows[0]);
            if(SHOWDIMMEMBER.equals(key)) {
                dynamicObject.set("dimmember",returnData.getPrimaryKeyValue());
                dynamicObject.set("dimmemnumber",returnData.getNumber());
                dynamicObject.set("showdimmember",returnData.getName());
            }
            setBudgetAndActualRelation(dynamicObject);
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Builds the number-to-longnumber cache for the current dimension once, when a row has a
     * member number and the cache key is not set yet; later picks reuse it.
     */
    private void setBudgetAndActualRelation(DynamicObject dynamicObject) {
        String dimmer= dynamicObject.getString("dimmemnumber");
        if(dimmer==null || dimmer.isEmpty()){
            return;
        }
        String numberAndlongnumber=this.getPageCache().get("numberAndlongnumber");
        if(numberAndlongnumber==null){
            setLongumberAndNumberToPageChache("dimnumber");
        }
    }

    /**
     * Fills the selected row from the business or auxiliary picker. The id is taken first, the
     * form id is then worked out the same way click() does, the record is loaded with its parent
     * field when the form is hierarchical, and number and name come from the loaded record or the
     * picker row. For the main business field the row's range then follows whether the record is a
     * leaf.
     */
    private void fillBizmember(ClosedCallBackEvent e,String action) {
        ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection)e.getReturnData();
        if(selectedRowCollection!=null && selectedRowCollection.size()!=0) {
            ListSelectedRow returnData = selectedRowCollection.get(0);
            DynamicObjectCollection entryentity = (DynamicObjectCollection)this.getModel().getEntryEntity("entryentity");
            EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObject dynamicObject = (DynamicObject)entryentity.get(selectRows[0]);
            // Stays 0 only until parsing succeeds; if parsing fails the method returns before it
            // is used.
            Long primaryKeyValue=0L;
            try {
                // String keys are parsed and other keys cast; a non-numeric string or non-Long key
                // ends in the catch below with a tip, leaving the row unchanged.
                if (returnData.getPrimaryKeyValue() instanceof String){
                    primaryKeyValue = Long.parseLong(returnData.getPrimaryKeyValue().toString());
                }else {
                    primaryKeyValue = (Long)returnData.getPrimaryKeyValue();
                }
            }catch (Exception ex) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("数据的ID需为整数。",
                                        "EbDimMemberMapPlugin_0",
                                        "epm-eb-formplugin",
                                        new Object[0]));
                return;
            }
            String FormId="";
            Object FormId_new=this.getModel().getValue(BIZBASEDATA);
            if(FormId_new!=null)
            {
                FormId = (String) FormId_new;
            }

            // In multi-category mode the selected row's own type replaces the header type, and
            // getBussdataNumber throws if that row has none.
            boolean usemorebussdata=useMorebussData();
            if(usemorebussdata){
                FormId=getBussdataNumber();
            }
            FormId = this.getForm(FormId);
            // The id is written before number and name are checked, so a later early return leaves
            // the new id with the old number and name.
            if(action.equals(SHOWBIZMEMBEREXT)){
                dynamicObject.set("bizmemberext",primaryKeyValue);
                // The auxiliary picker always loads from the auxiliary type, which is not passed
                // through getForm, so only changeFormId adjusts it.
                FormId=this.getModel().getValue(BUSINESSBASEDATAEXT).toString();
            }else {
                dynamicObject.set("bizmember",primaryKeyValue);
            }
            List<String> filed = new ArrayList<>(16);
            // For org types the structure entity is used, for example bos_org becomes
            // bos_org_structure, both for loading and for the leaf test.
            FormId=changeFormId(FormId);
            // isLevelData must run before getSelectFiled and isLeaf, which read islevel and
            // filed[0].
            islevel = this.isLevelData(FormId, filed);
            String selectFiled = getSelectFiled(filed);

            DynamicObject doj = null;
            try {
                // Loads the picked record by id with id, name, number and, when hierarchical, the
                // parent field.
                doj = BusinessDataServiceHelper.loadSingle(FormId, selectFiled, new QFilter[]{
                        new QFilter("id", "=", IDUtils.toLong(returnData.getPrimaryKeyValue()))
                });
                // For org structures the record is reloaded by org number, with view number "15"
                // for bos_org_structure and "01" for bos_adminorg_structure, and org.id is added
                // so isLeaf can compare parent links against the org id.
                if (BOS_ORG_STRUCTURE.equals(FormId)) {
                    selectFiled = selectFiled + ",org.id";
                    doj = BusinessDataServiceHelper.loadSingle(FormId, selectFiled, new QFilter[]{
                            new QFilter("org.number", "=", returnData.getNumber())
                                    .and("view.number", "=", "15")
                    });
                }

                if (BOS_ADMINORG_STRUCTURE.equals(FormId)) {
                    selectFiled = selectFiled + ",org.id";
                    doj = BusinessDataServiceHelper.loadSingle(FormId, selectFiled, new QFilter[]{
                            new QFilter("org.number", "=", returnData.getNumber())
                                    .and("view.number", "=", "01")
                    });
                }
            } catch (Exception exception) {
                // Any load failure is rethrown as KDBizException with the same message, which
                // stops the pick.
                throw new KDBizException(exception.getMessage());
            }

            // Non-Long keys take number and name from the loaded record; Long keys use the picker
            // row unless it has no number. Empty values show a tip and stop, and any exception in
            // this step, including a missing record, shows the combined tip.
            if(!returnData.isPkLongType()) {
                try {
                    if (doj.getString("number") == null || doj.getString("number").isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据无编码字段或编码为空，请联系管理员。",
                                "EbDimMemberMapPlugin_2", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    if (doj.getString("name") == null || doj.getString("name").isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据无名称字段或名称为空，请联系管理员。",
                                "EbDimMemberMapPlugin_3", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    if (action.equals(SHOWBIZMEMBEREXT)) {
                        dynamicObject.set("biznumberext", doj.getString("number"));
                        dynamicObject.set("showbizmemberext", doj.getString("name"));
                    } else {
                        dynamicObject.set("biznumber", doj.getString("number"));
                        dynamicObject.set("showbizmember", doj.getString("name"));
                    }
                } catch (Exception ex) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据无编码、名称字段或编码、名称为空，请联系管理员。",
                            "EbDimMemberMapPlugin_4", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }else{
                if (returnData.getNumber() == null) {
                    try {
                        if (doj.getString("number") == null || doj.getString("number").isEmpty()) {
                            this.getView().showTipNotification(ResManager.loadKDString("数据无编码字段或编码为空，请联系管理员。",
                                    "EbDimMemberMapPlugin_2", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                        if (doj.getString("name") == null || doj.getString("name").isEmpty()) {
                            this.getView().showTipNotification(ResManager.loadKDString("数据无名称字段或名称为空，请联系管理员。",
                                    "EbDimMemberMapPlugin_3", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                        if (action.equals(SHOWBIZMEMBEREXT)) {
                            dynamicObject.set("biznumberext", doj.getString("number"));
                            dynamicObject.set("showbizmemberext", doj.getString("name"));
                        } else {
                            dynamicObject.set("biznumber", doj.getString("number"));
                            dynamicObject.set("showbizmember", doj.getString("name"));
                        }
                    } catch (Exception ex) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据无编码、名称字段或编码、名称为空，请联系管理员。",
                                "EbDimMemberMapPlugin_4", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                }else {
                    if (action.equals(SHOWBIZMEMBEREXT)) {
                        dynamicObject.set("biznumberext", returnData.getNumber());
                        dynamicObject.set("showbizmemberext", returnData.getName());
                    } else {
                        dynamicObject.set("biznumber", returnData.getNumber());
                        dynamicObject.set("showbizmember", returnData.getName());
                    }
                }

            }

            // The range is only derived for the main business field: a leaf gets RangeEnum.ONLY, a
            // record with children gets RangeEnum.ALL.
            if(action.equals(SHOWBIZMEMBER)){
                boolean leaf = isLeaf(doj, FormId, filed);
                setMessageData(leaf,dynamicObject);

            }
            // Refreshes the grid because the row was changed directly on its entity rather than
            // through the model.
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Maps org form ids to their structure entities; any other id passes through unchanged.
     */
    private String changeFormId(String FormId) {
        if("bos_org".equals(FormId)){
            return BOS_ORG_STRUCTURE;
        }
        if("bos_adminorg".equals(FormId)){
            return BOS_ADMINORG_STRUCTURE;
        }
        return FormId;
    }

    /**
     * A non-leaf pick also sets header isexitnoleaf to true; a leaf pick never sets it back to
     * false.
     */
    private void setMessageData(boolean leaf,DynamicObject dynamicObject) {
        if(leaf){
            dynamicObject.set("range",RangeEnum.ONLY.getIndex());
        }else{
            dynamicObject.set("range",RangeEnum.ALL.getIndex());
            this.getModel().setValue("isexitnoleaf",true);
        }
    }


    /**
     * True only when the multi-category switch holds TRUE; a null value counts as off.
     */
    private boolean useMorebussData(){
        Object value = this.getModel().getValue(USEMOREBUSSDATA);
        if(value == null || !(Boolean) value) return false;
        return true;
    }

    /**
     * Returns the per-row type of the first selected row, or of row 0 when nothing is selected,
     * and throws KDBizException asking for a type when that row's value is null.
     */
    public String getBussdataNumber(){
        EntryGrid entryentity = (EntryGrid)this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        int i=0;
        if(selectRows.length!=0){
            i=selectRows[0];
        }
        Object value = this.getModel().getValue(MOREBUSSDATA,i);

        if (value == null) {
            throw new KDBizException(ResManager.loadKDString("请选择基础资料类别。", "DimMemberMappingPlugin_37", "epm-eb-formplugin", new Object[0]));
        }
        String s = value.toString()+"";
        return s;
    }

    /**
     * 获取查询的层级源数据信息
     */
    private String getSelectFiled(List<String> levelData) {
        if (islevel) {
            String value = levelData.get(0);
            return "id,name,number," + value;
        }
        return "id,name,number";
    }

    /**
     * 判断是否为叶子 true 叶子 false 不是叶子
     */
    private boolean isLeaf(DynamicObject doj, String formId, List<String> filed) {
        boolean isLeaf = true;
        if (islevel) {
            String value = filed.get(0);
            QFBuilder qfBuilder = new QFBuilder();
            if (BOS_ORG_STRUCTURE.equals(formId) || BOS_ADMINORG_STRUCTURE.equals(formId)) {
                qfBuilder.add(new QFilter(value, "=", doj.getLong("org.id")));
            } else {
                qfBuilder.add(new QFilter(value, "=", doj.getLong("id")));
            }
            isLeaf = !QueryServiceHelper.exists(formId, qfBuilder.toArrays());
        }
        return isLeaf;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e ) {
        super.confirmCallBack(e);
        String action = e.getCallBackId();
        if(DIM_ENTRY_CLEAR.equals(action)){
            if(YES.equals(e.getResultValue())){
                this.clearLine();
                // After a dimension change, setVisible shows the multi-category switch only for
                // the Entity dimension and turns it off otherwise.
                setVisible();
            }else{
                this.setOldData(DIMENSION);
            }
        }else if(BIZ_ENTRY_CLEAR.equals(action)){
            if(YES.equals(e.getResultValue())){
                this.clearLine();
                // A new header type also drops the auxiliary type, since the auxiliary list is
                // rebuilt without the new header type.
                clearValue();
            }else{
                this.setOldData(BIZBASEDATA);
            }
        }else if(BIZ_ENTRYEXT_CLEAR.equals(action)){
            if(YES.equals(e.getResultValue())){
                // showdata runs first so the auxiliary fields are shown or hidden by the new
                // switch value before the auxiliary type and the rows are cleared.
                this.showdata();
                clearValue();
                this.clearLine();
            }else{
                this.setUssistValue(USEASSISTDATA);
            }
        }else if(BUSINESSBASEDATAEXT.equals(action)){
            if(e.getResultValue().equals(YES)){
                clearLine();
            }else {
                this.setOldData(BUSINESSBASEDATAEXT);
            }
        }else if(USEMOREBUSSDATA.equals(action)){
            if(YES.equals(e.getResultValue())){
                this.showMorebussdata();
                showBnussData();
                clearLine();
            }else{
                // Cancelling puts the multi-category switch back and recomputes which type field
                // is visible.
                this.setUssistValue(USEMOREBUSSDATA);
                showBnussData();
            }

        }
    }



    /**
     * Restores a field to its value before the cancelled change. beginInit and endInit stop this
     * setValue from firing propertyChanged again, which would reopen the same confirm; with no
     * "oldData" the field is cleared.
     */
    private void setOldData(String businessbasedataext) {
        this.getModel().beginInit();
        String oldData = this.getPageCache().get("oldData");
        if(oldData!=null)
        {
            this.getModel().setValue(businessbasedataext,oldData);
        }else{
            this.getModel().setValue(businessbasedataext,null);
        }
        this.getView().updateView(businessbasedataext);
        this.getModel().endInit();
    }

    /**
     * Flips a switch back to its previous state inside beginInit and endInit so the reversal does
     * not raise another confirm.
     */
    private void setUssistValue(String key) {
        this.getModel().beginInit();
        if(this.getAssistDataValue(key)){
            this.getModel().setValue(key, false);
        }else{
            this.getModel().setValue(key, true);
        }
        this.getView().updateView(key);
        this.getModel().endInit();
    }

    /**
     * F7选择事件
     *
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The model picker is filtered by PluginUtils; the dataset picker is limited to datasets
        // of the current model.
        if(e.getSource() instanceof BasedataEdit){
            BasedataEdit basedataEdit=(BasedataEdit)e.getSource();
            if("model".equals(basedataEdit.getKey())){
                this.beforeF7Select_model(e);
            }

        }
        //  根据主模型过滤

        if(((BasedataEdit)e.getSource()).getKey().equals(DATASET)&&
                StringUtils.isNotEmpty("dataset")&&getControl("dataset")!=null)
        {
            // The model filter is added to the dataset control's own filters, using an empty list
            // when it has none.
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            List<QFilter> qFilterList=((BasedataEdit) this.getControl("dataset")).getQFilters();
            if(qFilterList==null)
            {
                qFilterList=new ArrayList<QFilter>();
            }
            QFilter qFilter =new QFilter("model","=",getModelId());
            qFilterList.add(qFilter);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
        }
    }

    /**
     * F7模型选择事件
     */
    protected void beforeF7Select_model(final BeforeF7SelectEvent e){
        // Applies the model filter only when the event's property is named "model".
        String key = e.getProperty().getName();
        if("model".equals(key)){
            PluginUtils.setModelFilter(e,this.getView());
        }
    }

    /**
     * 属性修改事件
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Routes header and row field changes. Where a change can clear the grid, the old value is
        // stored first through setDataToPageChache so a cancelled confirm can restore it.
        super.propertyChanged(e);
        String propNmae = e.getProperty().getName();
        switch (propNmae){
            case "model":
                initDimension(this.getSelModel());
                break;
            case "dimnumber":
                // The member number cache is rebuilt before initDimMember, which may ask to clear
                // the grid.
                setLongumberAndNumberToPageChache(propNmae);
                setDataToPageChache(e);
                initDimMember();
                break;
            case MOREBUSSDATA:
                setDataToPageChache(e);
                // A row's type change empties that row's business name, number and id, which
                // belonged to the old type.
                setbussdatavalue();
                break;
            case "businessbasedata":
                setDataToPageChache(e);
                // A new header type also rebuilds the auxiliary combo so it no longer offers the
                // new header type.
                initBizMember(BIZBASEDATA);
                initBusinessbasedataExt();
                break;
            case "useassistdata":
                initBizMember(USEASSISTDATA);
                break;
            case BUSINESSBASEDATAEXT:
                setDataToPageChache(e);
                initBizMember(BUSINESSBASEDATAEXT);
                // showTips can reject the auxiliary type when no header type is set, and it
                // switches the auxiliary columns on or off.
                showTips();
                break;
            case USEMOREBUSSDATA:
                setDataToPageChache(e);
                initBizMember(USEMOREBUSSDATA);
                showBnussData();
                showMorebussdata();
                break;
            case "showbizmemberext":
                // When the auxiliary name changes through the model, the first selected row's
                // auxiliary number is blanked and the grid refreshed.
                DynamicObjectCollection entryentity = (DynamicObjectCollection)this.getModel().getEntryEntity(ENTRYENTITY_STRING);
                EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYENTITY_STRING);
                int[] selectRows = entryGrid.getSelectRows();
                DynamicObject dynamicObject = (DynamicObject)entryentity.get(selectRows[0]);
                dynamicObject.set(BIZNUMBEREXT, "");
                this.getView().updateView(ENTRYENTITY_STRING);
                break;
        }
    }

    /**
     * Only the Entity dimension allows multi-category mode; for other dimensions the switch is set
     * to false and hidden.
     */
    private void setVisible() {
        String dimnumber= (String)getModel().getValue(DIMENSION);
        if(SysDimensionEnum.Entity.getNumber().equals(dimnumber)){
            getView().setVisible(true,new String[]{USEMOREBUSSDATA});
        }else{
            getModel().setValue(USEMOREBUSSDATA,false);
            getView().setVisible(false,new String[]{USEMOREBUSSDATA});
        }
    }

    /**
     * Clears the business name, number and id on the first selected row; a row must be selected.
     */
    private void setbussdatavalue(){
        EntryGrid entryentity = (EntryGrid)this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        getModel().setValue(SHOWBIZMEMBER,null,selectRows[0]);
        getModel().setValue("biznumber",null,selectRows[0]);
        getModel().setValue(ENTRY_BIZMEMBER,null,selectRows[0]);
    }

    /**
     * A null switch leaves visibility as it is; when on, the per-row type column is shown and its
     * combo is rebuilt.
     */
    private void showMorebussdata(){
        Object value = this.getModel().getValue(USEMOREBUSSDATA);
        if(value == null){
            return;
        }
        if((Boolean) value){
            getView().setVisible(true,MOREBUSSDATA);
            getView().setVisible(false,BIZBASEDATA);
            initBusinessbasedata(MOREBUSSDATA);
        }else{
            getView().setVisible(false,MOREBUSSDATA);
            getView().setVisible(true,BIZBASEDATA);
        }
    }

    /**
     * Caches member number to longnumber for the chosen dimension under "numberAndlongnumber".
     * System dimensions other than Project query their own member tree entity; other dimensions
     * query Project's tree entity, filtered by the dimension id of the member in that entity whose
     * number equals the dimension number. Nothing happens when the field is empty.
     */
    private void setLongumberAndNumberToPageChache(String propNmae) {
        Object value=getModel().getValue(propNmae);
        if(value != null){
            String FormId=getModel().getValue("dimnumber").toString();
            String dimNumber = null;
            SysDimensionEnum fixDim = SysDimensionEnum.getEnumByNumber(FormId);
            if (fixDim != null && !fixDim.getNumber().equals(SysDimensionEnum.Project.getNumber())){
                dimNumber = fixDim.getMemberTreemodel();
            }else {
                dimNumber = SysDimensionEnum.Project.getMemberTreemodel();
            }
            // A model must be set, since its id is read without a null check.
            QFilter qFilter=new QFilter("model", "=",((DynamicObject)getModel().getValue("model")).getLong("id"));
            List<QFilter> filters = new ArrayList<>(16);
            filters.add(qFilter);

            QFBuilder builder = new QFBuilder();
            //添加维度条件
            if (SysDimensionEnum.Project.getMemberTreemodel().equals(dimNumber)){
                builder.add(qFilter);
                builder.add(new QFilter("number", "=", getModel().getValue(DIMENSION)));
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(SysDimensionEnum.Project.getMemberTreemodel(), "dimension", builder.toArrays());
                if (dynamicObject != null) {
                    filters.add(new QFilter("dimension", "=", dynamicObject.getLong("dimension")));
                } else {
                    //未找到对应维度
                    filters.add(new QFilter("dimension", "=", 0));
                }
            }



            // The builder is emptied of the lookup filters and refilled with the model filter plus
            // any dimension filter.
            builder.clear();
            builder.add(filters);
            DynamicObjectCollection query = QueryServiceHelper.query(dimNumber, "id,number,longnumber", builder.toArrays());
            Map<String, String> numberAndLongnumber=new HashMap<>(16);
            for (DynamicObject dynamicObject : query) {
                numberAndLongnumber.put(dynamicObject.getString("number"),dynamicObject.getString("longnumber"));
            }
            this.getPageCache().put("numberAndlongnumber", SerializationUtils.serializeToBase64(numberAndLongnumber));
        }
    }

    /**
     * Stores the old value of the first change as "oldData" so a cancelled confirm can restore it.
     * A null old value clears the earlier oldData, so a cancel empties the field again.
     */
    private void setDataToPageChache(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if(changeSet == null || (changeSet != null && changeSet[0].getOldValue() == null)) {
            this.getPageCache().remove("oldData");
            return;
        }
        this.getPageCache().put("oldData",changeSet[0].getOldValue().toString());
    }

    /**
     * An auxiliary type without a header type, outside multi-category mode, shows a tip and is set
     * back to null; the auxiliary columns are then shown only when an auxiliary type remains.
     */
    private void showTips() {
        Object value=getModel().getValue(BIZBASEDATA);
        Object valueExt=getModel().getValue(BUSINESSBASEDATAEXT);
        if(value == null && valueExt != null && !useMorebussData()){
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务基础资料。", "EbDimMemberMapPlugin_36", "epm-eb-formplugin", new Object[0]));
            this.getModel().setValue(BUSINESSBASEDATAEXT,null);
        }

        if(valueExt==null)
        {
            this.getView().setVisible(false, SHOWBIZMEMBEREXT,BIZNUMBEREXT);
        }
        else
        {
            this.getView().setVisible(true, SHOWBIZMEMBEREXT,BIZNUMBEREXT);
        }
    }

    /**
     * Setting the auxiliary type to null fires propertyChanged, which hides the auxiliary columns
     * through showTips.
     */
    private void clearValue() {
        this.getModel().setValue(BUSINESSBASEDATAEXT,null);
    }

    /**
     * Shows the auxiliary type and its two columns only while the auxiliary switch is on.
     */
    private void showdata() {
        if(this.getAssistDataValue(USEASSISTDATA)){
            this.getView().setVisible(true, new String[]{BUSINESSBASEDATAEXT, SHOWBIZMEMBEREXT, "biznumberext"});
        }else{
            this.getView().setVisible(false, new String[]{BUSINESSBASEDATAEXT, SHOWBIZMEMBEREXT, "biznumberext"});
        }
    }

    /**
     * 单击事件
     *
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar actions only run when the form is opened from a parent page; otherwise they do
        // nothing.
        super.itemClick(evt);
        IFormView parentView = this.getView().getParentView();
        if(parentView == null){
            return;
        }
        switch (evt.getItemKey()) {
            case BTN_ADDLINE:
                // A row is added only when model, dimension and types pass checkSelect; the header
                // combo is refreshed first so newly registered types appear.
                if(this.checkSelect(true)){
                    initBusinessbasedata(BIZBASEDATA);
                    addLine();
                }
                break;
            case BTN_DELLINE:
                delLine();
                break;
            case BTN_REIGST:
                openReigstBaseDataListPage();
        }
    }

    @Override
    public void click(EventObject evt) {
        // Opens the business or auxiliary picker for the selected row, choosing the form id as
        // fillBizmember does so the result loads from the same form. Project's member tree entity
        // opens the user-defined tree list for the model; other types open their configured F7
        // list in single-select lookup mode. Any failure is rethrown as KDBizException.
        Control source = (Control) evt.getSource();
        if (source.getKey().equals(SHOWBIZMEMBER) || source.getKey().equals(SHOWBIZMEMBEREXT)) {
            try {
                String FormId="";
                Object formIdNew=this.getModel().getValue(BIZBASEDATA);

                if(formIdNew!=null)
                {
                    FormId = (String) formIdNew;
                }

                boolean usemorebussdata=useMorebussData();
                if(usemorebussdata){
                    FormId=getBussdataNumber();
                }
                FormId = this.getForm(FormId);
                // The callback id tells closedCallBack whether to fill the main or the auxiliary
                // business columns.
                CloseCallBack closeCallBack = new CloseCallBack(this, SHOWBIZMEMBER);
                if (source.getKey().equals(SHOWBIZMEMBEREXT)) {
                    FormId=this.getModel().getValue(BUSINESSBASEDATAEXT).toString();
                    closeCallBack = new CloseCallBack(this, SHOWBIZMEMBEREXT);
                }
                ListShowParameter showParameter = new ListShowParameter();
                if(!FormId.equals(SysDimensionEnum.Project.getMemberTreemodel())) {
                    showParameter.setBillFormId(FormId);
                    FormConfig formConfig = FormMetadataCache.getListFormConfig(FormId);
                    // Types without a list configuration cannot be picked, so a tip is shown and
                    // no picker opens.
                    if (formConfig == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("列表不存在，请通知管理员设置当前基础资料的列表。",
                                "EbDimMemberMapPlugin_5", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    String f7ListFormId = formConfig.getF7ListFormId();
                    showParameter.setFormId(f7ListFormId);
                    showParameter.setLookUp(true);
                    showParameter.setMultiSelect(false);
                    showParameter.setShowApproved(false);
                    showParameter.setShowTitle(false);
                }else {
                    showParameter.setCaption(ResManager.loadKDString("自定义维度", "EbDimMemberMapPlugin_6", "epm-eb-formplugin", new Object[0]));
                    showParameter.setCustomParam("modelId", ((DynamicObject)this.getModel().getValue("model")).get("id"));
                    showParameter.setFormId("eb_userdefinedtreelist");
                }
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.setStatus(OperationStatus.ADDNEW);
                // Opens modally at 900 by 570.
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss css=new StyleCss();
                css.setHeight("570");
                css.setWidth("900");
                showParameter.getOpenStyle().setInlineStyleCss(css);
                this.getView().showForm(showParameter);
            }catch (Exception e)
            {
                throw new KDBizException(e.getMessage());
            }
        }

        // Opens the member picker for the chosen dimension, limited to leaf members and to one
        // selection, with the business model set when the model has one.
        if (source.getKey().equals(SHOWDIMMEMBER)) {
            String dimNumber =  this.getModel().getValue(DIMENSION).toString();
            CloseCallBack closeCallBack = new CloseCallBack(this, source.getKey());

            Long modelId = this.getModelId();
            MemberF7Parameter f7Param = NewF7Utils.singleF7(
                    modelId,
                    NewF7Utils.getDimension(modelId, dimNumber),
                    ListSelectedRow.class.getName()
            );
            if(source.getKey().equals(SHOWDIMMEMBER)){
                f7Param.setOnlySelLeaf(true);
            }
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            long bussnessModel = CommonUtils.getBussnessModel(getModelId());
            // Without a business model the view map stays empty, so the member lookup below gets a
            // null view id.
            Map<String, Long> viewIds = Collections.emptyMap();
            if(IDUtils.isNotNull(bussnessModel)){
                f7Param.setBusModelId(bussnessModel);
                viewIds = modelCacheHelper.getViewsByBusModel(bussnessModel);
            }
            EntryGrid control = this.getControl("entryentity");
            int[] selectRows = control.getSelectRows();
            // Preselects the row's current member: its number is resolved to an id through the
            // model cache and passed as the selected id.
            String dimmemnumber = (String)this.getModel().getValue("dimmemnumber", selectRows[0]);
            if(StringUtils.isNotEmpty(dimmemnumber)){
                Member member = modelCacheHelper.getMember(dimNumber, viewIds.get(dimNumber), dimmemnumber);
                if(member != null){
                    f7Param.setSelectId(member.getId());
                }
            }
            NewF7Utils.openF7(this.getView(),f7Param,closeCallBack);
        }
    }

    /**
     * Maps gl_org to bos_org; other ids are returned unchanged.
     */
    private String getForm(String FormId) {

        if("gl_org".equals(FormId))
        {
            FormId="bos_org";
        }
        return FormId;
    }


    /**
     * 获取modelId
     *
     */
    @Override
    public Long getModelId() {
        // Returns 0 when no model is chosen, so filters built from it then use 0.
        Long modelId = 0L;
        DynamicObject model = this.getSelModel();
        if(model != null) modelId = model.getLong("id");
        return modelId;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IFormView parentView = this.getView().getParentView();
        if(parentView == null){
            args.setCancel(true);
            return;
        }
        AbstractOperate operate = (AbstractOperate)args.getSource();
        if("save".equals(operate.getOperateKey())) {
            if (!validate()){
                args.setCancel(true);
                return;
            }
            // Names are looked up before setDataByEntry changes bos_org to gl_org, so the lookup
            // still uses the displayed value.
            this.setbusinessbaseDataNameValue(BIZBASEDATA,"businessbasedataname");
            this.setbusinessbaseDataNameValue(BUSINESSBASEDATAEXT,"businessbasedatanameext");
            this.setDataByEntry();
            this.setExitNoLeafValue();
            this.setMorebusnessData();
            this.clearMappingChache();
            this.updateDimName();
            this.getView().returnDataToParent("updata");
        }
    }

    /**
     * Converts bos_org to gl_org for storage: row types in multi-category mode, otherwise the
     * header type with its name reset, plus the auxiliary type when that switch is on. "modify" is
     * set before each header change so initBizMember does not ask to clear the grid.
     */
    private void setDataByEntry() {
        //明细数据单元获取
        boolean usemorebussdata = (boolean) getModel().getValue(USEMOREBUSSDATA);
        if(usemorebussdata){
            DynamicObjectCollection entity = getModel().getEntryEntity(ENTRYENTITY_STRING);
            for (DynamicObject dynamicObject : entity) {
                if("bos_org".equals(dynamicObject.getString(MOREBUSSDATA))){
                    dynamicObject.set(MOREBUSSDATA,"gl_org");
                }
            }
        }else{
            String businessbasedata= (String)getModel().getValue(BIZBASEDATA);
            if("bos_org".equals(businessbasedata)){
                this.getPageCache().put("modify","1");
                getModel().setValue(BIZBASEDATA,"gl_org");
                this.getModel().setValue("businessbasedataname", ResManager.loadKDString("业务单元", "EbDimMemberMapPlugin_12", "epm-eb-formplugin", new Object[0]));
            }
        }
        //辅助数据单元
        boolean useassistdata = (boolean)getModel().getValue(USEASSISTDATA);
        if(useassistdata){
            String businessbasedataext= (String)getModel().getValue(BUSINESSBASEDATAEXT);
            if("bos_org".equals(businessbasedataext)){
                this.getPageCache().put("modify","1");
                getModel().setValue(BUSINESSBASEDATAEXT,"gl_org");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        if("save".equals(operate.getOperateKey())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
            String businessbasedata= (String)getModel().getValue(BIZBASEDATA);
            //保存完成后，业务资料为gl_org时界面仍显示bos_org
            if("gl_org".equals(businessbasedata)){
                this.getPageCache().put("modify","1");
                this.getModel().setValue(BIZBASEDATA,"bos_org");
                this.getModel().setDataChanged(false);
            }else{
                transToBosOrg();
            }
            boolean usemorebussdata = (boolean) getModel().getValue(USEMOREBUSSDATA);
            if(usemorebussdata){
                DynamicObjectCollection entity = getModel().getEntryEntity(ENTRYENTITY_STRING);
                for (DynamicObject dynamicObject : entity) {
                    if("gl_org".equals(dynamicObject.getString(MOREBUSSDATA))){
                        dynamicObject.set(MOREBUSSDATA,"bos_org");
                        this.getModel().setDataChanged(false);
                    }
                }
            }
        }


    }

    /**
     * Inside beginInit and endInit, so no change events fire: with multi-category mode off the
     * per-row type is cleared (setValue is passed row 0 and the row count); with it on the header
     * type is cleared, so only the active mode's data is saved.
     */
    private void setMorebusnessData() {
        this.getModel().beginInit();
        Object value = getModel().getValue(USEMOREBUSSDATA);
        if(value!=null)
        {
            int s = this.getModel().getEntryEntity(ENTRYENTITY_STRING).size();
            if(!(Boolean)value)
            {
                if (s > 0) {
                    this.getModel().setValue(MOREBUSSDATA, null,0,s);
                }
            }else {
                this.getModel().setValue(BIZBASEDATA,null);
            }
        }
        this.getModel().endInit();
    }

    //编辑状态下清除映射缓存
    private void clearMappingChache() {
        FormShowParameter formShowParameter= (FormShowParameter)this.getView().getFormShowParameter();
        if(formShowParameter.getStatus().getValue()== OperationStatus.EDIT.getValue()){
            Object pkId=((BaseShowParameter) formShowParameter).getPkId();
            if(pkId!=null && !pkId.toString().isEmpty())
            {
                BgMemMappingServiceHelper.clearCacheByMapping(Long.valueOf(Long.parseLong(pkId.toString())));
            }
        }
    }

    /**
     * Writes isexitnoleaf back with its current value and refreshes the field, inside beginInit
     * and endInit.
     */
    private void setExitNoLeafValue() {
        this.getModel().beginInit();
        Boolean value = (Boolean)this.getModel().getValue("isexitnoleaf");
        this.getModel().setValue("isexitnoleaf", value);
        this.getView().updateView("isexitnoleaf");
        this.getModel().endInit();
    }

    /**
     * Sets the name field from the registration of the type in key: an empty type clears the name;
     * otherwise up to one row is read and its basename is written. The DataSet is closed in
     * finally, with a close failure attached to an earlier one as suppressed.
     */
    private void setbusinessbaseDataNameValue(String key,String setValue) {
        Object s=this.getModel().getValue(key);
        if (s == null || s.toString().isEmpty()){
            this.getModel().setValue(setValue,null);
        }else{
            DataSet rows = QueryServiceHelper.queryDataSet("basedatafield","eb_registmappingbill", "basename",
                    new QFilter[]{new QFilter(BASEDATAFIELD, "=", this.getModel().getValue(key))}, "", 1);
            Throwable e = null;
            try{
                if (rows != null) {
                    for (Row memberRow : rows) {
                        String basename = memberRow.getString("basename");
                        this.getModel().setValue(setValue,basename);
                    }
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if(rows!=null){
                    if (e != null) {
                        try {
                            rows.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        rows.close();
                    }
                }
            }
        }
    }

    /**
     * With the auxiliary switch off, the four auxiliary fields are made not mandatory and the view
     * refreshed.
     */
    private void setNotRequired() {
        if(!this.getAssistDataValue(USEASSISTDATA)){
            ItemClassTypeEdit businessExt = (ItemClassTypeEdit)getControl(BUSINESSBASEDATAEXT);
            businessExt.setMustInput(false);
            TextEdit showbizExt = (TextEdit)getControl(SHOWBIZMEMBEREXT);
            showbizExt.setMustInput(false);
            DecimalEdit bizmemberExt = (DecimalEdit)getControl(ENTRY_BIZMEMBEREXT);
            bizmemberExt.setMustInput(false);
            TextEdit biznumberExt = (TextEdit)getControl(BIZNUMBEREXT);
            biznumberExt.setMustInput(false);
            this.getView().updateView();
        }
    }

    /**
     * Unboxes a switch value; the field must hold a non-null Boolean.
     */
    private boolean getAssistDataValue(String key) {
        return (Boolean)this.getModel().getValue(key);
    }

    protected DynamicObject getSelModel() {
        return (DynamicObject)this.getModel().getValue("model");
    }

    /**
     * Fails when no model is chosen, showing a tip only if showTip is true.
     */
    protected boolean checkModel(boolean showTip) {
        boolean re = true;
        DynamicObject model = this.getSelModel();
        if(model == null) {
            re = false;
            if(showTip) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系",
                        "EbDimMemberMapPlugin_7", "epm-eb-formplugin",
                        new Object[0]));
            }
        }

        return re;
    }

    protected String getSelDimension() {
        return (String)this.getModel().getValue(DIMENSION);
    }

    /**
     * Fails on a null or empty dimension number.
     */
    protected boolean checkDimension(boolean showTip) {
        boolean re = true;
        String dimension = this.getSelDimension();
        if(StringUtils.isEmpty(dimension)) {
            re = false;
            if(showTip) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度",
                        "EbDimMemberMapPlugin_8", "epm-eb-formplugin",
                        new Object[0]));
            }
        }

        return re;
    }

    protected String getSelBizBaseData() {
        return (String)this.getModel().getValue(BIZBASEDATA);
    }

    /**
     * A missing header type is accepted in multi-category mode, where each row carries its own
     * type.
     */
    protected boolean checkBizBaseData(boolean showTip) {
        boolean re = true;
        String bizBaseData = this.getSelBizBaseData();
        if(StringUtils.isEmpty(bizBaseData) && !useMorebussData()) {
            re = false;
            if(showTip) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务基础资料。",
                        "EbDimMemberMapPlugin_9", "epm-eb-formplugin",
                        new Object[0]));
            }
        }
        return re;
    }

    /**
     * Only checks when showTip is true: with the auxiliary switch on and no auxiliary type it
     * shows a tip and fails. With showTip false it always passes.
     */
    protected boolean checkBizBaseDataExt(boolean showTip) {
        boolean re = true;

        if(this.getAssistDataValue(USEASSISTDATA)){
            if(showTip)
            {
                Object businessDataExt = this.getModel().getValue(BUSINESSBASEDATAEXT);
                if (businessDataExt == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择辅助业务基础资料。",
                            "EbDimMemberMapPlugin_38", "epm-eb-formplugin",
                            new Object[0]));
                    re=false;
                }
            }

        }

        return re;

    }

    /**
     * Checks run in order and stop at the first failure, so at most one tip is shown.
     */
    protected boolean checkSelect(boolean showTip) {
        return this.checkModel(showTip) && this.checkDimension(showTip) && this.checkBizBaseData(showTip)&&this.checkBizBaseDataExt(showTip);
    }

    /**
     * Loads the model's dimensions from epm_dimension in dseq order, skips the excluded system
     * dimensions, fills the dimension combo and caches number to name for updateDimName. The
     * DataSet is closed in finally, keeping a close failure as suppressed on an earlier one.
     */
    protected void initDimension(DynamicObject model) {
        if(model == null) {
            return;
        } else {
            QFilter filter = new QFilter("model", "=", IDUtils.toLong(model.getPkValue()));
            DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_dimension", "id, name, number", filter.toArray(), "dseq");
            Throwable e = null;

            try {
                if (ds != null) {
                    Row row = null;
                    Map<String, String> dimensionMap = new HashMap<>(16);
                    List<ComboItem> items = new ArrayList<>(16);
                    ComboItem item = null;

                    while(ds.hasNext()) {
                        row = ds.next();
                        if (!exclude.contains(row.getString("number"))) {
                            item = new ComboItem(new LocaleString(row.getString("name")), row.getString("number"));
                            items.add(item);
                            dimensionMap.put(row.getString("number"), row.getString("name"));
                        }
                    }

                    ComboEdit control = (ComboEdit)this.getControl(DIMENSION);
                    control.setComboItems(items);
                    this.getPageCache().put(DIMENSION_CACHE, SerializationUtils.serializeToBase64(dimensionMap));
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (ds != null) {
                    if (e != null) {
                        try {
                            ds.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        ds.close();
                    }
                }

            }

        }
    }

    /**
     * Returns the entity of the first changed row, or null when the event has no changes.
     */
    protected DynamicObject getDimMapping(PropertyChangedArgs e) {
        if(e != null && e.getChangeSet() != null && e.getChangeSet().length != 0) {
            return e.getChangeSet()[0].getDataEntity();
        }else {
            return null;
        }
    }

    /**
     * Clears the grid after a dimension change, asking first when it has real rows. A single row
     * with neither member nor business record counts as empty; for example, a fresh blank row is
     * removed without a prompt. An incomplete selection clears silently.
     */
    protected void initDimMember() {
        if(this.checkSelect(false)) {
            int count = this.getModel().getEntryRowCount(ENTRYENTITY_STRING);
            if (count == 1) {
                DynamicObject entry = this.getModel().getEntryRowEntity(ENTRYENTITY_STRING, 0);
                if(entry != null && entry.get("dimmember") == null && entry.get("bizmember") == null)
                    count = 0;
            }

            if(count > 0) {
                this.getView().showConfirm(ResManager.loadKDString("重新选择维度会清除当前的所有维度成员映射关系，是否继续?",
                        "EbDimMemberMapPlugin_10",
                        "epm-eb-formplugin",
                        new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(DIM_ENTRY_CLEAR, this));
            } else {
                this.clearLine();
            }
        } else {
            this.clearLine();
        }

    }

    /**
     * Copies the cached dimension name into dimname; nothing changes when the cache is missing or
     * lacks the number.
     */
    protected void updateDimName() {
        String dimnumber = (String)this.getModel().getValue(DIMENSION);
        String dimCacahe = (String)this.getPageCache().get(DIMENSION_CACHE);
        if(dimCacahe != null) {
            Map<String,String> dimensionMap = (Map)SerializationUtils.deSerializeFromBase64(dimCacahe);
            if(dimensionMap != null && dimensionMap.containsKey(dimnumber)) {
                this.getModel().setValue("dimname", dimensionMap.get(dimnumber));
            }
        }
    }

    /**
     * Decides whether a type or switch change must clear the grid. An incomplete selection clears
     * silently, except for the two switches, which always get here. One blank row counts as no
     * rows. With real rows a confirm is shown per key, except that a set "modify" flag (from a
     * gl_org and bos_org swap) is consumed instead of asking for the header and auxiliary types.
     * With no rows the grid is cleared directly.
     */
    protected void initBizMember(String key) {
        if(!this.checkSelect(false) && !key.equals(USEASSISTDATA)&&!key.equals(USEMOREBUSSDATA)) {
            this.clearLine();
        } else {
            int count = this.getModel().getEntryRowCount(ENTRYENTITY_STRING);
            if (count == 1) {
                DynamicObject entry = this.getModel().getEntryRowEntity(ENTRYENTITY_STRING, 0);
                if(entry != null && entry.get("dimmember") == null && entry.get("bizmember") == null)
                {
                    count = 0;
                }
            }

            if(count > 0) {
                // Clearing the auxiliary type to null asks nothing; only a newly chosen auxiliary
                // type asks.
                if(key.equals(BUSINESSBASEDATAEXT)){
                    if(this.getModel().getValue(BUSINESSBASEDATAEXT)!=null)
                    {
                        String modify = this.getPageCache().get("modify");
                        if (StringUtils.isEmpty(modify)){
                            this.getView().showConfirm(ResManager.loadKDString("重新选择辅助业务基础资料会清除当前的所有维度成员映射关系，是否继续?",
                                            "EbDimMemberMapPlugin_39",
                                            "epm-eb-formplugin",
                                            new Object[0]),
                                    MessageBoxOptions.OKCancel,
                                    new ConfirmCallBackListener(BUSINESSBASEDATAEXT, this));
                        }else {
                            this.getPageCache().remove("modify");
                        }

                    }
                }else if(key.equals(USEASSISTDATA)){
                    if((Boolean)this.getModel().getValue(USEASSISTDATA)){
                        this.getView().showConfirm(ResManager.loadKDString("打开辅助业务基础资料会清除当前的所有维度成员映射关系，是否继续?",
                                        "EbDimMemberMapPlugin_40",
                                        "epm-eb-formplugin",
                                        new Object[0]),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener(BIZ_ENTRYEXT_CLEAR, this));
                    }else {
                        // Turning the auxiliary switch off asks only when an auxiliary type is
                        // set; otherwise the rows stay.
                        if(this.getModel().getValue(BUSINESSBASEDATAEXT)!=null){
                            this.getView().showConfirm(ResManager.loadKDString("关闭辅助业务基础资料会清除当前的所有维度成员映射关系，是否继续?",
                                            "EbDimMemberMapPlugin_41",
                                            "epm-eb-formplugin",
                                            new Object[0]),
                                    MessageBoxOptions.OKCancel,
                                    new ConfirmCallBackListener(BIZ_ENTRYEXT_CLEAR, this));
                        }
                    }
                }else if(key.equals(USEMOREBUSSDATA)){
                    if((Boolean)this.getModel().getValue(USEMOREBUSSDATA)){
                        this.getView().showConfirm(ResManager.loadKDString("打开多类别基础资料会清除当前的所有维度成员映射关系，是否继续?",
                                        "EbDimMemberMapPlugin_42",
                                        "epm-eb-formplugin",
                                        new Object[0]),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener(USEMOREBUSSDATA, this));
                    }else {
                        if(this.getModel().getValue(USEMOREBUSSDATA)!=null){
                            this.getView().showConfirm(ResManager.loadKDString("关闭多类别基础资料会清除当前的所有维度成员映射关系，是否继续?",
                                            "EbDimMemberMapPlugin_43",
                                            "epm-eb-formplugin",
                                            new Object[0]),
                                    MessageBoxOptions.OKCancel,
                                    new ConfirmCallBackListener(USEMOREBUSSDATA, this));
                        }
                    }
                }else {
                    String modify = this.getPageCache().get("modify");
                    if (StringUtils.isEmpty(modify)){
                        this.getView().showConfirm(ResManager.loadKDString("重新选择业务基础资料会清除当前的所有维度成员映射关系，是否继续?",
                                        "EbDimMemberMapPlugin_11",
                                        "epm-eb-formplugin",
                                        new Object[0]),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener(BIZ_ENTRY_CLEAR, this));
                    }else {
                        this.getPageCache().remove("modify");
                    }

                }
            } else {
                // 清除未打开的辅助资料和值
                if(key.equals(USEASSISTDATA))
                {
                    // With no rows to keep, turning the auxiliary switch on or off just updates
                    // visibility and clears the auxiliary type.
                    this.showdata();
                    clearValue();
                }
                this.clearLine();
            }
        }

    }

    /**
     * Removes every row of the grid.
     */
    protected void clearLine() {
        this.getModel().deleteEntryData(ENTRYENTITY_STRING);
    }

    /**
     * Adds a row. With an empty grid outside multi-category mode and no header type, a tip is
     * shown but the row is still added.
     */
    protected void addLine() {
        if(this.getModel().getEntryEntity(ENTRYENTITY_STRING).isEmpty()&&!useMorebussData()) {
            String bizType = (String)this.getModel().getValue(BIZBASEDATA);
            if(!StringUtils.isNotEmpty(bizType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务基础资料。",
                        "EbDimMemberMapPlugin_9", "epm-eb-formplugin", new Object[0]));
            }
        }

        this.getModel().createNewEntryRow(ENTRYENTITY_STRING);
    }

    //行级删除只能删除聚焦行
    protected void delLine() {
        //没有行选中，无法删除
        int rowIndex = ((EntryGrid)this.getControl(ENTRYENTITY_STRING)).getEntryState().getFocusRow();
        if(rowIndex>=0){
            this.getModel().deleteEntryRow(ENTRYENTITY_STRING, rowIndex);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请先选中行。",
                    "EbDimMemberMapPlugin_47", "epm-eb-formplugin",
                    new Object[0]));
        }

    }

    /**
     * Checks before save. A number that breaks the number rule throws; an empty number or name
     * fails; a new record also throws when the model already has the number. The grid needs rows
     * with business and member names, and no two rows may repeat a business number with the same
     * auxiliary number, or repeat a business number when both have no auxiliary number. The first
     * bad row stops the check.
     */
    protected boolean validate() {
        boolean result = true;
        IDataModel model = this.getModel();
        String value = (String)model.getValue("number");
        Object name = model.getValue("name");
        if(Objects.nonNull(value)) {
            String checkNumber = NumberCheckUtils.checkNumberRule(value);
            if (StringUtils.isNotEmpty(checkNumber)){
                throw new KDBizException(checkNumber);
            }
            if(StringUtils.isEmpty(value) || StringUtils.isEmpty(name.toString())) {
                result = false;
                this.getView().showErrorNotification(ResManager.loadKDString("编码或名称不允许为空。",
                        "EbDimMemberMapPlugin_44", "epm-eb-formplugin",
                        new Object[0]));
            }
            String saveNumber = this.getPageCache().get("status");
            // Only records not yet saved in this page are checked for a duplicate number within
            // the same model.
            if (StringUtils.isEmpty(saveNumber) || !StringUtils.equals(saveNumber, "modify")){
                QFilter qFilter = new QFilter("number", "=", value);
                qFilter.and(new QFilter("model","=",getModelId()));
                boolean exists = QueryServiceHelper.exists("eb_ebdimmembermap", qFilter.toArray());
                if (exists){
                    throw new KDBizException(ResManager.loadKDString("存在相同编码。", "EbDimMemberMapPlugin_45", "epm-eb-formplugin", new Object[0]));
                }
            }
        }

        if(result) {
            String bizMember = null;
            String dimMember = null;
            String bizMemberExt = null;
            DynamicObjectCollection entrys = model.getEntryEntity(ENTRYENTITY_STRING);
            Map<String,Integer> bizMemberMap=new HashMap<>(16);
            Map<String,Integer> bizMemberExtMap=new HashMap<>(16);
            // An empty grid fails with a tip; the loop below then has nothing to check.
            if (entrys.size() == 0) {
                result = false;
                this.getView().showTipNotification(ResManager.loadKDString("单据体至少存在一行记录。",
                        "EbDimMemberMapPlugin_13", "epm-eb-formplugin",
                        new Object[0]));

            }

            int in = entrys.size();
            for(int i = 0; i < in; i++) {
                DynamicObject entry = (DynamicObject)entrys.get(i);
                // 1. 维度成员
                dimMember = entry.getString("showdimmember");
                // 2. 业务成员
                bizMember = entry.getString(SHOWBIZMEMBER);

                if(bizMember == null || StringUtils.isEmpty(bizMember)) {
                    result = false;
                    this.getView().showErrorNotification(ResManager.loadResFormat("第%1行的业务基础资料不允许为空。",
                            "EbDimMemberMapPlugin_14",
                            "epm-eb-formplugin",
                            new Object[]{i+1}));

                    return result;
                }

                if(dimMember == null || StringUtils.isEmpty(dimMember)) {
                    result = false;
                    this.getView().showErrorNotification(ResManager.loadResFormat("第%1行的维度成员不允许为空。",
                            "EbDimMemberMapPlugin_15",
                            "epm-eb-formplugin",
                            new Object[]{i+1}));
                    return result;
                }

                //校验数据重复性 一个业务基础资料不允许多个维度成员
                //校验辅助资料重复性
                if(bizMemberExtMap.containsKey(entry.getString("biznumber")+entry.getString("biznumberext"))){
                    int rowIndex = bizMemberExtMap.get(entry.getString("biznumber")+entry.getString("biznumberext"));

                    result = false;

                    this.getView().showErrorNotification(ResManager.loadResFormat("第%1行与第%2行的业务基础资料编码和辅助业务基础资料重复。",
                            "EbDimMemberMapPlugin_17",
                            "epm-eb-formplugin",
                            new Object[]{i + 1, rowIndex + 1}));
                    return result;
                }

                if(!entry.getString("biznumberext").isEmpty()){
                    bizMemberExtMap.put(entry.getString("biznumber")+entry.getString("biznumberext"), Integer.valueOf(i));
                }
                //主数据无辅助资料编码
                if(entry.getString("biznumberext").isEmpty()){
                    //是否在主数据无辅助资料编码
                    if (bizMemberMap.containsKey(entry.getString("biznumber"))) {
                        int rowIndex = bizMemberMap.get(entry.getString("biznumber"));

                        result = false;
                        String msg = ResManager.loadResFormat("第%1行与第%2行的业务基础资料编码重复，一个业务基础资料不允许映射多个维度成员。",
                                "EbDimMemberMapPlugin_18",
                                "epm-eb-formplugin",
                                new Object[]{i + 1, rowIndex + 1});
                        this.getView().showErrorNotification(msg);
                        return result;
                    }
                    bizMemberMap.put(entry.getString("biznumber"), Integer.valueOf(i));
                }

            }
        }

        // After a successful check the record counts as existing, so later saves skip the
        // duplicate-number check.
        if (result && Objects.nonNull(value)) {
            this.getPageCache().put("status", "modify");
        }
        return result;
    }

    /**
     * Opens the registration list in a new main tab; closing it returns "basedatafield" to
     * closedCallBack.
     */
    private void openReigstBaseDataListPage() {
        ListShowParameter param = new ListShowParameter();
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setBillFormId("eb_registmappingbill");
        param.setCloseCallBack(new CloseCallBack(this, "basedatafield"));
        this.getView().showForm(param);
    }

    /**
     * The eight preset types with localized names that firstAddPreset saves as registrations.
     */
    private Map<Object,Object> addInitMap() {
        Map<Object, Object> initMap = new HashMap<>(16);
        initMap.put("bos_org", ResManager.loadKDString("业务单元","EbDimMemberMapPlugin_19","epm-eb-formplugin",new Object[0] ));
        initMap.put("bd_accountview",ResManager.loadKDString("会计科目","EbDimMemberMapPlugin_20","epm-eb-formplugin",new Object[0]));
        initMap.put("bd_supplier",ResManager.loadKDString("供应商","EbDimMemberMapPlugin_21","epm-eb-formplugin",new Object[0]));
        initMap.put("bd_customer",ResManager.loadKDString("客户","EbDimMemberMapPlugin_22","epm-eb-formplugin",new Object[0]));
        initMap.put("pa_microenterprisedf",ResManager.loadKDString("小微定义","EbDimMemberMapPlugin_23","epm-eb-formplugin",new Object[0]));
        initMap.put("er_expenseitemedit",ResManager.loadKDString("费用项目","EbDimMemberMapPlugin_24","epm-eb-formplugin",new Object[0]));
        initMap.put("bos_org_biz",ResManager.loadKDString("组织业务职能","EbDimMemberMapPlugin_25","epm-eb-formplugin",new Object[0]));
        initMap.put("bd_project",ResManager.loadKDString("项目","EbDimMemberMapPlugin_26","epm-eb-formplugin",new Object[0]));

        return initMap;
    }

    /**
     * Seeds the presets only when no registration for bos_org exists, saving all of them in one
     * transaction. A save failure is logged, marks the transaction for rollback and is rethrown as
     * KDBizException; the transaction is closed in finally, attaching a close failure to an
     * earlier one as suppressed.
     */
    private void firstAddPreset() {
        if (!QueryServiceHelper.exists("eb_registmappingbill", new QFilter[]{new QFilter("BASEDATAFIELD", "=", "bos_org")})){
            Map<Object, Object> objectObjectMap = addInitMap();
            DynamicObject[] dynamicObjects = new DynamicObject[objectObjectMap.size()];
            int i = 0;
            for (Map.Entry<Object, Object> entry : objectObjectMap.entrySet()) {
                Object o=entry.getKey();
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_registmappingbill");
                dynamicObject.set(BASEDATAFIELD, o);
                dynamicObject.set(BASENAME, entry.getValue());
                dynamicObjects[i]=dynamicObject;
                i++;
            }
            TXHandle tx = TX.required();
            Throwable e = null;
            try {
                try {
                    SaveServiceHelper.save(dynamicObjects);
                    this.writeLog(new MultiLangEnumBridge("保存", "EbDimMemberMapPlugin_27", "epm-eb-formplugin"), new MultiLangEnumBridge("保存成功", "EbDimMemberMapPlugin_28", "epm-eb-formplugin"));
                } catch (Exception saveEx) {
                    tx.markRollback();
                    this.writeLog(new MultiLangEnumBridge("保存", "EbDimMemberMapPlugin_27", "epm-eb-formplugin"), new MultiLangEnumBridge("保存失败", "EbDimMemberMapPlugin_29", "epm-eb-formplugin"));
                    throw new KDBizException(saveEx.getMessage());
                }
            } catch (Throwable thrown) {
                e = thrown;
                throw thrown;
            } finally {
                if (tx != null) {
                    if (e != null) {
                        try {
                            tx.close();
                        } catch (Throwable closeEx) {
                            e.addSuppressed(closeEx);
                        }
                    } else {
                        tx.close();
                    }
                }

            }
        }
    }

    @Override
    public String getBizEntityNumber() {
        // The entity name of the bound data model, used as the business entity in the operation
        // log.
        return this.getModel().getDataEntityType().getName();
    }

    /**
     * Writes an operation log entry for this application and entity with the given operation name
     * and description.
     */
    public void writeLog(MultiLangEnumBridge opName, MultiLangEnumBridge opDescription) {
        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), (Object)null, (Object)null, opName, opDescription, (MultiLangEnumBridge)null);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key.equals("model")) {
            BasedataEdit b = new BasedataEdit() {
                protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
                    FuzzySearch setting = new FuzzySearch();

                    String number = refBDType.getNumberProperty();
                    String name = refBDType.getNameProperty();
                    String reportType = "reporttype";

                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(number)) {
                        ParameterHelper.addItem(setting, number, ResManager.loadKDString("编码","EbDimMemberMapPlugin_30","epm-eb-formplugin",new Object[0]), 100f);
                    }
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(name)) {
                        ParameterHelper.addItem(setting, name, ResManager.loadKDString("名称","EbDimMemberMapPlugin_31","epm-eb-formplugin",new Object[0]), 100f);
                    }

                    ParameterHelper.addItem(setting, reportType, ResManager.loadKDString("应用类型","EbDimMemberMapPlugin_32","epm-eb-formplugin",new Object[0]), 100f);
                    return setting;
                }
            };
            b.setFieldKey(key);
            b.setKey(key);
            b.setDisplayProp("name");
            b.setView(this.getView());
            b.setModel(this.getModel());
            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }
    }

    // 判断数据实体是否有层级，有则把父级字段名放入filed
    public boolean isLevelData(String form, List<String> filed) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(form);
        IDataEntityProperty parent = dynamicObject.getDynamicObjectType().getProperties().get("parent");
        IDataEntityProperty parentid = dynamicObject.getDynamicObjectType().getProperties().get("parentid");
        if ((parent == null || parent.getAlias().isEmpty()) && (parentid == null || parentid.getAlias().isEmpty())) {
            return false;
        }
        if (parent != null) {
            filed.add("parent");
        } else {
            filed.add("parentid");
        }
        return true;
    }

    /**
     * Rewrites each fuzzy-search result row: the value at index 3 is taken out, and a label is
     * appended in its place at the end, the expense budget label for "4" and the budget system
     * label for any other value.
     */
    public void handleData(BasedataFuzzySearchEvent searchEvent){
        List<Object> queryData = searchEvent.getQueryData();
        if (queryData != null && queryData.size() > 0) {
            for (int i = 0; i < queryData.size(); i++) {
                List<String> list = (ArrayList) queryData.get(i);
                String reporttype = list.get(3);
                list.remove(3);
                if ("4".equals(reporttype)) {
                    list.add(ResManager.loadKDString("费用预算", "EbDimMemberMapPlugin_33", "epm-eb-formplugin", new Object[0]));
                } else {
                    list.add(ResManager.loadKDString("预算体系", "EbDimMemberMapPlugin_34", "epm-eb-formplugin", new Object[0]));
                }
            }
        }

    }
}
