/*
 * Builds a mobile "more options" dialog at runtime from a MobMoreItemEntry passed as JSON in the
 * "entityJson" show parameter: an amount-unit combo plus one member field for each page dimension
 * the model cache knows. The platform hooks work in sequence: getEntityType registers matching
 * model properties, loadCustomControlMetas and beforeBindData add the layout and runtime controls,
 * onGetControl supplies the edit controls, and afterCreateNewData fills defaults and any earlier
 * choice from the "select" parameter. Chosen member numbers are kept in the page cache under the
 * lowercase dimension number; propertyChanged writes them and click reads them. Member pickers
 * open a custom tree list whose result comes back through closedCallBack.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.parameter.MobileListParam;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Acts as the form plugin and, for each dimension field it creates, as that field's F7 listener.
 */
public class MobReportDetailMorePlugin extends AbstractMobFormPlugin implements BeforeF7SelectListener {
    /**
     * One key is shared by the combo property, its layout field and its runtime control, so the
     * model value, layout and control line up.
     */
    private static String UNIT_AP = "unitap";
    private static String BTN_OK = "btn_ok";
    private static final Log log = LogFactory.getLog(MobReportDetailMorePlugin.class);

    /**
     * Registers only the OK button here. The dimension fields get their F7 listener when
     * onGetControl builds their controls.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The cast expects a mobile show parameter. Any other kind fails here.
        MobileFormShowParameter baseShowParameter = (MobileFormShowParameter) e.getSource();
        //获取外边传递的参数
        if (baseShowParameter.getCustomParam("entityJson") != null) {
            //缓存实体参数
            cacheMobMoreItemEntry((String) baseShowParameter.getCustomParam("entityJson"));
            //选择参数
            if (baseShowParameter.getCustomParam("select") != null) {
                cacheMobMoreSelectEntry((String) baseShowParameter.getCustomParam("select"));
            }
            //实体
            MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
            if (mobMoreItemEntry != null) {
                FlexPanelAp dynamicPanel = createDynamicPanel(mobMoreItemEntry);
                // The generated items are attached under the existing "flexpanelap" panel id. This
                // tells the client layout about the fields that getEntityType and onGetControl
                // back on the server.
                Map<String, Object> mapEntry = new HashMap<>();
                mapEntry.put("id", "flexpanelap");
                mapEntry.put("items", dynamicPanel.createControl().get("items"));
                e.getItems().add(mapEntry);
            }
        }

    }


    /**
     * Checks the input and sends a MobMoreSelectEntry back to the parent. When there is nothing to
     * check, the dialog just closes.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
        if (mobMoreItemEntry == null) {
            getView().close();
            return;
        }
        Object unitValue = getModel().getValue(UNIT_AP);
        // The unit is required, matching setMustInput on the combo built in createDynamicPanel.
        if (unitValue == null) {
            getView().showErrorNotification(ResManager.loadKDString("金额单位不能为空", "MobRptDetailMorePlugin_1", "epm-eb-formplugin",
                    new Object[0]));
            return;
        }

        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(mobMoreItemEntry.getModelId());
        Map<String, String> dimMemberMap = new HashMap<>(16);
        // Dimensions missing from the model cache are skipped, just as registDynamicProps and
        // createDynamicPanel skip them, so no field exists for them. Values come from the page
        // cache, not the model, so any field never filled stops the return with an error naming
        // that dimension.
        for (String pageDimNumber : mobMoreItemEntry.getPageDimNumbers()) {
            Dimension dimension = orCreate.getDimension(pageDimNumber);
            if (dimension == null) {
                continue;
            }
            String memberNumber = getPageCache().get(pageDimNumber.toLowerCase());
            if (StringUtils.isEmpty(memberNumber)) {
                getView().showErrorNotification(
                        ResManager.loadResFormat("维度%1不能为空。", "MobRptDetailMorePlugin_2", "epm-eb-formplugin",
                                new Object[]{dimension.getName()}));
                return;
            }
            // The key is the cache's dimension number and the value is the member number, e.g.
            // "Entity" mapped to the number of the chosen organisation.
            dimMemberMap.put(dimension.getNumber(), memberNumber);
        }
        MobMoreSelectEntry mobMoreSelectEntry = new MobMoreSelectEntry();
        // The combo value is the DataUnitEnum number picked from the items built by gitUnitItem
        // and gitUnitItem2.
        mobMoreSelectEntry.setUnitName(String.valueOf(unitValue));
        mobMoreSelectEntry.setDimMemberMap(dimMemberMap);
        //返回数据并关闭
        getView().returnDataToParent(mobMoreSelectEntry);
        getView().close();
    }

    /**
     * Builds a second copy of the panel, this time as runtime controls, and merges its children
     * into the form's "flexpanelap" container. The index refresh lets the view find the new
     * controls by key.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
        if (mobMoreItemEntry != null) {
            FlexPanelAp dynamicPanel = createDynamicPanel(mobMoreItemEntry);
            Container myFldPanel = this.getView().getControl("flexpanelap");
            myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
            getView().createControlIndex(myFldPanel.getItems());
        }
    }

    /**
     * Defaults are applied in order, with later steps overriding earlier ones. The four system
     * dimensions take the ids carried in the entry, and other dimensions take their default
     * member. Then the default unit is set. Last, any earlier selection from "select" replaces
     * both dimension members and unit. Each set member's number is also written to the page cache,
     * because click and beforeF7Select read it there.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        MobMoreSelectEntry selectEntry = getSelectEntry();
        MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
        if (mobMoreItemEntry != null) {
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(mobMoreItemEntry.getModelId());

            for (String pageDimNumber : mobMoreItemEntry.getPageDimNumbers()) {
                // Data type and version are fixed and their fields disabled. Budget period and
                // entity are preset but stay editable.
                if (pageDimNumber.equals(SysDimensionEnum.DataType.getNumber())) {
                    getModel().setValue(pageDimNumber.toLowerCase(), mobMoreItemEntry.getDataTypeId());
                    getView().setEnable(false, new String[]{pageDimNumber.toLowerCase()});
                    this.getView().updateView(pageDimNumber.toLowerCase());
                    // The model value is read back to cache the member's number, since the entry
                    // carries only the id.
                    DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(pageDimNumber);
                    this.getPageCache().put(pageDimNumber.toLowerCase(), dyn.getString("number"));
                    continue;
                } else if (pageDimNumber.equals(SysDimensionEnum.Version.getNumber())) {
                    getModel().setValue(pageDimNumber.toLowerCase(), mobMoreItemEntry.getVersionId());
                    getView().setEnable(false, new String[]{pageDimNumber.toLowerCase()});
                    this.getView().updateView(pageDimNumber.toLowerCase());
                    DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(pageDimNumber);
                    this.getPageCache().put(pageDimNumber.toLowerCase(), dyn.getString("number"));
                    continue;
                } else if (pageDimNumber.equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    getModel().setValue(pageDimNumber.toLowerCase(), mobMoreItemEntry.getPeriodId());
                    this.getView().updateView(pageDimNumber.toLowerCase());
                    DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(pageDimNumber);
                    this.getPageCache().put(pageDimNumber.toLowerCase(), dyn.getString("number"));
                    continue;
                } else if (pageDimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
                    getModel().setValue(pageDimNumber.toLowerCase(), mobMoreItemEntry.getOrgId());
                    this.getView().updateView(pageDimNumber.toLowerCase());
                    DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(pageDimNumber);
                    this.getPageCache().put(pageDimNumber.toLowerCase(), dyn.getString("number"));
                    continue;
                }
                // A missing or zero id counts as having no default, so the field stays empty until
                // the user picks one.
                Long defaultMemberid = mobMoreItemEntry.getDefaultMemberMap().get(pageDimNumber);
                if (defaultMemberid != null && defaultMemberid != 0) {
                    getModel().setValue(pageDimNumber.toLowerCase(), defaultMemberid);
                    DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(pageDimNumber);
                    this.getPageCache().put(pageDimNumber.toLowerCase(), dyn.getString("number"));
                }
            }
            //设置默认金额单位
            if (StringUtils.isNotEmpty(mobMoreItemEntry.getDefaultUnit())) {
                getModel().setValue(UNIT_AP, mobMoreItemEntry.getDefaultUnit());
                this.getView().updateView(UNIT_AP);
            }
            //如果有已选择的值则设为默认
            if (selectEntry != null) {
                // Members are found by number in the dimension's view: the org view for Entity,
                // and the per-dimension view from dimemsionViews for the rest. Data type and
                // version are disabled again after being overwritten.
                for (Map.Entry<String, String> dimEntry : selectEntry.getDimMemberMap().entrySet()) {
                    Long viewId = 0L;
                    if (SysDimensionEnum.Entity.getNumber().equals(dimEntry.getKey())) {
                        viewId = mobMoreItemEntry.getOrgViewId();
                    } else {
                        Map<String, Long> dimemsionViews = mobMoreItemEntry.getDimemsionViews();
                        viewId = dimemsionViews.get(dimEntry.getKey());
                    }
                    Member member = orCreate.getMember(dimEntry.getKey(), viewId, dimEntry.getValue());
                    getModel().setValue(dimEntry.getKey().toLowerCase(), member.getId());
                    DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(dimEntry.getKey());
                    this.getPageCache().put(dimEntry.getKey().toLowerCase(), dyn.getString("number"));
                    if (dimEntry.getKey().equals(SysDimensionEnum.DataType.getNumber()) || dimEntry.getKey()
                            .equals(SysDimensionEnum.Version.getNumber())) {
                        getView().setEnable(false, new String[]{dimEntry.getKey().toLowerCase()});
                        this.getView().updateView(dimEntry.getKey().toLowerCase());
                    }
                }
                //如果前面页面有选择，则默认使用前面页面的
                if (StringUtils.isNotEmpty(selectEntry.getUnitName())) {
                    getModel().setValue(UNIT_AP, selectEntry.getUnitName());
                    this.getView().updateView(UNIT_AP);
                }
            }
        }
    }

    /**
     * Supplies edit controls for the dynamic fields. A key matching a page dimension number,
     * compared in lowercase, gets a base-data editor. The unit key gets a combo. Other keys keep
     * the control the base class set.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
        if (mobMoreItemEntry != null) {
            String dinNumber = null;
            for (int i = 0; i < mobMoreItemEntry.getPageDimNumbers().size(); i++) {
                if (mobMoreItemEntry.getPageDimNumbers().get(i).toLowerCase(Locale.getDefault()).equals(key)) {
                    dinNumber = mobMoreItemEntry.getPageDimNumbers().get(i);
                    break;
                }
            }
            // A dimension that has since left the model gets no control at all, so loading the
            // page does not fail on it.
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(mobMoreItemEntry.getModelId());
            if (orCreate != null && StringUtils.isNotEmpty(dinNumber)) {
                Dimension dimension = orCreate.getDimension(dinNumber);
                if (dimension == null) { //防止维度被删使得页面加载失败
                    return;
                }
                BasedataEdit bsEdit = new BasedataEdit(); //给属性为基础资料类型的字段添加控件
                // Registering this plugin routes the field's picker through beforeF7Select instead
                // of the standard list.
                bsEdit.addBeforeF7SelectListener(this);
                bsEdit.setKey(key);
                bsEdit.setModel(getModel());
                bsEdit.setView(getView());
                bsEdit.setDisplayProp("name");
                e.setControl(bsEdit);
            }else if(key.equals(UNIT_AP)){
                ComboEdit comboField = new ComboEdit();
                comboField.setKey(key);
                comboField.setModel(getModel());
                comboField.setView(getView());
                // The runtime combo uses the form-field ComboItem list. It must hold the same
                // values as the metadata list from gitUnitItem.
                comboField.setComboItems(gitUnitItem2());
                e.setControl(comboField);
            }
        }
    }


    /**
     * Adds the dynamic properties to a clone, not to the type passed in. A failed clone is
     * rethrown as a KDException.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }

        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Registers the unit combo property whenever an entry exists. A base-data property named by
     * the dimension number is added only when a model cache and page dimensions are present. Each
     * one points at the dimension's member entity, so values hold member records with "number" and
     * "name". All of them are flagged dbIgnore.
     */
    private void registDynamicProps(MainEntityType newMainType) {
        MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
        if (mobMoreItemEntry != null) {
            ComboProp comboProp = new ComboProp();
            comboProp.setName(UNIT_AP);
            comboProp.setDbIgnore(true);
            comboProp.setAlias("");
            comboProp.setDisplayName(
                    ResManager.getLocaleString("金额单位", "MobRptDetailMorePlugin_0", "epm-eb-formplugin"));
            newMainType.registerSimpleProperty(comboProp);
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(mobMoreItemEntry.getModelId());
            if (orCreate == null || mobMoreItemEntry.getPageDimNumbers().size() <= 0) {
                return;
            }
            for (int i = 0; i < mobMoreItemEntry.getPageDimNumbers().size(); i++) {
                Dimension dimension = orCreate.getDimension(mobMoreItemEntry.getPageDimNumbers().get(i));
                if (dimension != null) {
                    BasedataProp bdpackPrp = new BasedataProp();
                    bdpackPrp.setDbIgnore(true);
                    bdpackPrp.setName(dimension.getNumber());
                    bdpackPrp.setDisplayName(new LocaleString(dimension.getName()));
                    bdpackPrp.setAlias("");
                    bdpackPrp.setBaseEntityId(dimension.getMemberModel());
                    EntityType dataEntityType = EntityMetadataCache.getDataEntityType(dimension.getMemberModel());
                    bdpackPrp.setComplexType(dataEntityType);
                    newMainType.registerComplexProperty(bdpackPrp);
                }
            }
        }
    }

    /**
     * Lays out the unit field first, then one base-data field per known page dimension in page
     * order. Each field is full width and required. Each is set to fire update events, which makes
     * changes reach propertyChanged.
     */
    private FlexPanelAp createDynamicPanel(MobMoreItemEntry entry) {
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("flexpanelap");
        FieldAp unitAp = new FieldAp();
        unitAp.setId(UNIT_AP);
        unitAp.setKey(UNIT_AP);
        unitAp.setForeColor("#000000");
        unitAp.setWidth(new LocaleString("100%"));
        unitAp.setName(ResManager.getLocaleString("金额单位", "MobRptDetailMorePlugin_0", "epm-eb-formplugin"));//名称
        unitAp.setFireUpdEvt(true);

        ComboField unitComb = new ComboField();
        unitComb.setMustInput(true);
        unitComb.setId(UNIT_AP);
        List<ComboItem> comboItems = gitUnitItem();
        unitComb.setItems(comboItems);
        unitComb.setKey(UNIT_AP);
        unitAp.setField(unitComb);
        headPanelAp.getItems().add(unitAp);

        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(entry.getModelId());
        for (int i = 0; i < entry.getPageDimNumbers().size(); i++) {
            Dimension dimension = orCreate.getDimension(entry.getPageDimNumbers().get(i));
            if (dimension != null) {
                FieldAp fieldAp = new FieldAp();
                fieldAp.setId(dimension.getNumber());
                fieldAp.setKey(dimension.getNumber());
                fieldAp.setName(new LocaleString(dimension.getName()));
                fieldAp.setWidth(new LocaleString("100%"));
                fieldAp.setForeColor("#000000");//颜色
                fieldAp.setFireUpdEvt(true);
                BasedataField baseField = new BasedataField();
                baseField.setId(dimension.getNumber());
                baseField.setKey(dimension.getNumber());
                baseField.setMustInput(true);
                baseField.setBaseEntityNumber(dimension.getMemberModel());
                fieldAp.setField(baseField);
                headPanelAp.getItems().add(fieldAp);
            }
        }
        return headPanelAp;
    }

    /**
     * Metadata combo items, sequenced 0 to 4 from yuan up to billions, with each value the enum
     * number. The order and values must stay in step with gitUnitItem2.
     */
    @NotNull
    private List<ComboItem> gitUnitItem() {
        List<ComboItem> comboItems = new ArrayList<>(16);
        comboItems.add(new ComboItem(0, new LocaleString(DataUnitEnum.YUAN.getName()), DataUnitEnum.YUAN.getNumber()));
        comboItems.add(
                new ComboItem(1, new LocaleString(DataUnitEnum.THOUSAND.getName()), DataUnitEnum.THOUSAND.getNumber()));
        comboItems.add(new ComboItem(2, new LocaleString(DataUnitEnum.TENTHOUSAND.getName()),
                DataUnitEnum.TENTHOUSAND.getNumber()));
        comboItems.add(
                new ComboItem(3, new LocaleString(DataUnitEnum.MILLIONS.getName()), DataUnitEnum.MILLIONS.getNumber()));
        comboItems.add(
                new ComboItem(4, new LocaleString(DataUnitEnum.BILLIONS.getName()), DataUnitEnum.BILLIONS.getNumber()));


        return comboItems;
    }

    @NotNull
    private List<kd.bos.form.field.ComboItem> gitUnitItem2() {
        List<kd.bos.form.field.ComboItem> comboItems = new ArrayList<>(16);

        comboItems.add(new kd.bos.form.field.ComboItem(new LocaleString(DataUnitEnum.YUAN.getName()),
                DataUnitEnum.YUAN.getNumber()));

        comboItems.add(new kd.bos.form.field.ComboItem(new LocaleString(DataUnitEnum.THOUSAND.getName()),
                DataUnitEnum.THOUSAND.getNumber()));

        comboItems.add(new kd.bos.form.field.ComboItem(new LocaleString(DataUnitEnum.TENTHOUSAND.getName()),
                DataUnitEnum.TENTHOUSAND.getNumber()));

        comboItems.add(new kd.bos.form.field.ComboItem(new LocaleString(DataUnitEnum.MILLIONS.getName()),
                DataUnitEnum.MILLIONS.getNumber()));

        comboItems.add(new kd.bos.form.field.ComboItem(new LocaleString(DataUnitEnum.BILLIONS.getName()),
                DataUnitEnum.BILLIONS.getNumber()));
        return comboItems;
    }

    /**
     * Parsed lazily from "entityJson". It stays null when the parameter is missing or empty, and
     * every caller treats null as nothing to build.
     */
    MobMoreItemEntry mobMoreItemEntry = null;

    /**
     * Returns the cached entry if present. Otherwise it parses the view's "entityJson" parameter,
     * once, and keeps the result.
     */
    private MobMoreItemEntry getMobMoreItemEntry() {
        if (mobMoreItemEntry == null) {
            String entityJson = (String) this.getView().getFormShowParameter().getCustomParam("entityJson");
            if (StringUtils.isNotEmpty(entityJson)) {
                mobMoreItemEntry = SerializationUtils.fromJsonString(entityJson, MobMoreItemEntry.class);
            }
        }
        return mobMoreItemEntry;
    }

    /**
     * Overwrites any cached entry unconditionally with the given JSON.
     */
    private void cacheMobMoreItemEntry(String json) {
        mobMoreItemEntry = SerializationUtils.fromJsonString(json, MobMoreItemEntry.class);
    }


    /**
     * The earlier selection from the "select" parameter is parsed lazily in the same way. When it
     * is null, afterCreateNewData keeps the entry's defaults.
     */
    MobMoreSelectEntry selectEntry = null;

    private MobMoreSelectEntry getSelectEntry() {
        if (selectEntry == null) {
            String selectStr = this.getView().getFormShowParameter().getCustomParam("select");
            if (StringUtils.isNotEmpty(selectStr)) {
                selectEntry = SerializationUtils.fromJsonString(selectStr, MobMoreSelectEntry.class);
            }
        }
        return selectEntry;
    }

    /**
     * Overwrites any cached selection with the given JSON.
     */
    private void cacheMobMoreSelectEntry(String json) {
        selectEntry = SerializationUtils.fromJsonString(json, MobMoreSelectEntry.class);
    }


    /**
     * Handles results from the member picker opened in beforeF7Select. The action id "ebf7_Entity"
     * splits into ["ebf7", "Entity"], so the first selected row's key is written to "Entity".
     * Empty results and results that are not a row list are ignored. This method does not touch
     * the page cache; propertyChanged updates it.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.startsWith("ebf7_")) {
            String[] split = actionId.split("_");
            if (split.length > 1) {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection result = (ListSelectedRowCollection) returnData;
                    if (CollectionUtils.isNotEmpty(result)) {
                        getModel().setValue(split[1], result.get(0).getPrimaryKeyValue());
                    }
                }
            }
        }
    }

    /**
     * Only the first change-set entry is used. A cleared value (null) is ignored, so the page
     * cache keeps the last chosen member. The value is set again under the lowercase key and the
     * view refreshed. For dimension fields, the record's number is then cached under that key,
     * which is the key click and beforeF7Select read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (e.getChangeSet()[0].getNewValue() != null) {
            String key = e.getProperty().getName().toLowerCase();
            getModel().setValue(key, e.getChangeSet()[0].getNewValue());
            this.getView().updateView(key);
            if (UNIT_AP.equals(key)) { //选择为单位时,不用处理
                return;
            }
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                DynamicObject dynamicObject = (DynamicObject) newValue;
                this.getPageCache().put(key, dynamicObject.getString("number"));
            }
        }
    }


    /**
     * The standard picker is always cancelled. A custom tree picker opens only when the entry
     * lists allowed member ids for this dimension; otherwise nothing opens. The field is read
     * directly, so this relies on the entry having been loaded earlier, as onGetControl does when
     * it creates the field's control.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String dimNumber = e.getProperty().getName();
        e.setCancel(true);
        Map<String, Set<Long>> pageDimMembers = mobMoreItemEntry.getPageDimMembers();
        Set<Long> memberIds = pageDimMembers.get(dimNumber);
        if (StringUtils.isNotEmpty(dimNumber) && CollectionUtils.isNotEmpty(memberIds)) {
            // The member tree entity comes from the dimension number, and its bill parameters
            // supply the mobile F7 primary field and page size.
            String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
            BillParam billParam = ParameterHelper.getBillParam(memberTreemodelByNumber);
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(mobMoreItemEntry.getModelId());

            // If a member is already chosen, its id is marked as selected on the list parameter
            // before that parameter is wrapped. The picker then opens with the current value
            // highlighted.
            String memberNumber = getPageCache().get(dimNumber.toLowerCase());
            Long viewId = 0L;
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                viewId = mobMoreItemEntry.getOrgViewId();
            } else {
                Map<String, Long> dimemsionViews = mobMoreItemEntry.getDimemsionViews();
                viewId = dimemsionViews.get(dimNumber);
            }
            if (StringUtils.isNotEmpty(memberNumber)) {
                ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
                Member member = orCreate.getMember(dimNumber, viewId, memberNumber);
                listSelectedRowCollection.add(new ListSelectedRow(member.getId()));
                formShowParameter.setListSelectedRowCollection(listSelectedRowCollection);
            }
            FormShowParameter customMobileTreeListF7ShowForm = ShowFormHelper.createCustomMobileTreeListF7ShowForm(
                    memberTreemodelByNumber, (ListShowParameter) e.getFormShowParameter(),
                    billParam.getMobileListF7Config().getPrimaryField(), billParam.getMobileListF7Config().getPageRow());
            // The list parameter is serialized with a serializer told about the four involved
            // types and passed as "mobileListParam". If serializing fails, the error is only
            // logged and the picker still opens.
            try {
                MobileListParam mobileListParam = new MobileListParam();
                mobileListParam.setListShowParameter((ListShowParameter) e.getFormShowParameter());
                List<IDataEntityType> dataEntityTypes = new ArrayList<>();
                dataEntityTypes.add(OrmUtils.getDataEntityType(ListShowParameter.class));
                dataEntityTypes.add(OrmUtils.getDataEntityType(MobileListShowParameter.class));
                dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRowCollection.class));
                dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRow.class));
                DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
                customMobileTreeListF7ShowForm.setCustomParam("mobileListParam",
                        dcJsonSerializer.serializeToString(mobileListParam, null));
            } catch (Exception exception) {
                log.error("构建mobileListParam 报错：{}", exception);
            }
            customMobileTreeListF7ShowForm.setFormId("mob_report_singlef7");
            customMobileTreeListF7ShowForm.setCustomParam("showFrequent", false);
            // The tree is limited to the allowed member ids for this dimension, within the view
            // chosen above.
            customMobileTreeListF7ShowForm.setCustomParam("tree",
                    MobReportHelper.buildAllTree(orCreate, memberIds, dimNumber, viewId));
            // The action id carries the dimension number, which closedCallBack splits out to know
            // which field to set.
            CloseCallBack closeCallBack = new CloseCallBack(this, "ebf7_" + dimNumber);
            customMobileTreeListF7ShowForm.setCloseCallBack(closeCallBack);
            // The form is shown explicitly because the default picker was cancelled above.
            e.setFormShowParameter(customMobileTreeListF7ShowForm);
            getView().showForm(customMobileTreeListF7ShowForm);
        }

    }
}
