/*
 * Drives a form that sets up how ledger figures are pulled into a budget model. It holds
 * source-side settings (accounting system, view, organisation members, account table, book type,
 * period type, currency and get-data type) and a card entry of mapping schemes. Each scheme row
 * keeps its applicable conditions and its dimension mappings as two JSON strings. The condition
 * grid and the mapping grid are a working copy of one scheme: entryRowClick loads them from that
 * scheme's JSON, and edits write back through storeConditionFilterJson and storeDimMapSchemeJson.
 * The page cache holds a field-to-title map and the row being moved, and beforeDoSave checks the
 * schemes and throws KDBizException to stop a bad save.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.dataintegration.GLField;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.GLMapCondition;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.business.dataintegration.service.DataIntegrationQueryService;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dataintegration.CompareSign;
import kd.epm.eb.common.dataintegration.DataIntegrationGetDataType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.LogicSign;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 描述: 一体化到EB-总账系统
 */
public class GLDataIntegrationPlugin extends DataIntegrationBasePlugin implements RowClickEventListener {

    /**
     * Card entry of mapping schemes; each row keeps a title, a level, a summary text and the two
     * JSON strings dimmapconditionjson and dimmemmapjson that the grids below are loaded from.
     */
    private static final String MAP_SCHEME_ENTRY = "dimmapscheme_entry";
    /**
     * Grid of applicable conditions for the scheme being edited; its rows are serialised into the
     * scheme's dimmapconditionjson after every edit.
     */
    private static final String MAP_CONDITION_ENTRY = "mapcondition_entry";
    /**
     * Currency combo; its value is either "-1" for the combined base currency item or a
     * bd_currency id written as a string.
     */
    private static final String CURRENCY_KEY = "currency";


    /**
     * Both detail grids get this plugin as data-bind listener so that entryGridBindData can enable
     * or disable cells row by row each time a grid is bound.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid glMapEntryGrid = this.getControl("gldimmapentity");
        glMapEntryGrid.addDataBindListener(this);
        EntryGrid mapConditionEntryGrid = this.getControl(MAP_CONDITION_ENTRY);
        mapConditionEntryGrid.addDataBindListener(this);
    }

    /**
     * The override of beforeF7Select below branches only on calculateview and calculateorgmem; F7
     * events of the other four fields reach only the base class. Row clicks on the scheme cards
     * reload the two detail grids.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7SelectListener(this, "calculatemodel", "calculateview", "calculateorgmem", "accounttable", "accountbooktype", "calculateperiodtype");
        this.addClickListeners("c_valueshow", "glsrcfieldname", "calculateorgmem");
        CardEntry cardEntry = this.getControl(MAP_SCHEME_ENTRY);
        cardEntry.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Order matters: the accounting system default is set before the view default, because the
     * default view is looked up from the chosen system. The condition combos are built, and the
     * field-to-title map cached, before the schemes are reloaded, because loading the mapping rows
     * reads that cache to show source field titles.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initCurrencyList();
        setGetDataComboItems(true);
        setDefaultCalculateModel();
        setDefaultCalculateView();
        setDefaultAccountBookType();
        setDefaultCalculatePeriodType();
        setConditionFieldComboItems();
        reloadPageMapSchemeAndRangeData();
    }

    /**
     * 初始化币别列表
     */
    private void initCurrencyList() {
        // A null filter reads every currency, ordered by sortcode; the list is sized for all of
        // them plus the extra combined item.
        DynamicObjectCollection bd_currency = QueryServiceHelper.query("bd_currency", "id,number,name", null, "sortcode");
        ComboEdit comboEdit = this.getControl(CURRENCY_KEY);
        List<ComboItem> items = new ArrayList<>(bd_currency.size() + 1);
        // 综合本位币
        ComboItem allSum = new ComboItem();
        // The sentinel "-1" is the value that dealCurrencyChange and dealDataTypeChange compare
        // against; it is always the first item in the list.
        allSum.setValue("-1");
        allSum.setCaption(new LocaleString(ResManager.loadKDString("综合本位币",
                "GLDataIntegrationPlugin_28", "epm-eb-formplugin")));
        items.add(allSum);

        bd_currency.forEach(obj -> {
            ComboItem item = new ComboItem();
            // Each currency becomes an item whose value is its id as a string and whose caption is
            // name plus number in brackets, e.g. name "X" and number "Y" give "X(Y)".
            item.setValue(obj.getString("id"));
            item.setCaption(new LocaleString(obj.getString("name") + "(" + obj.getString("number") + ")"));
            items.add(item);
        });
        // Replaces any earlier items; this runs both for new records and after loading, so the
        // list is built either way.
        comboEdit.setComboItems(items);
    }

    /**
     * 重新加载维度映射方案、集成范围分录配置
     */
    protected void reloadPageMapSchemeAndRangeData() {
        // The scheme reset comes first: it clears all three entries and builds one default scheme
        // when a dataset is set. The range entry is then rebuilt with dataSetChanged true.
        this.setDefaultDimMapScheme();
        this.updateIntegrationRangeEntry(true);
    }

    /**
     * 带出取数类型下拉框
     *
     * @param isAdd
     */
    private void setGetDataComboItems(boolean isAdd) {
        // One combo item per get-data type, shown by its EB title. Only a new record (isAdd true)
        // gets PERIOD_OCCUR_FOR as default; a loaded record keeps its stored value.
        DataIntegrationGetDataType[] values = DataIntegrationGetDataType.values();
        List<ComboItem> items = new ArrayList<>(values.length);
        for (DataIntegrationGetDataType value : values) {
            items.add(new ComboItem(new LocaleString(value.getEbTitle()), value.getVal()));
        }
        ComboEdit comboItem = this.getControl("getdatatype");
        comboItem.setComboItems(items);
        if (isAdd) {
            this.getModel().setValue("getdatatype", DataIntegrationGetDataType.PERIOD_OCCUR_FOR.getVal());
        }
    }

    /**
     * 设置默认会计期间类型
     */
    private void setDefaultCalculatePeriodType() {
        // The filter "1" = 1 matches every row, so any one period type row is taken, with no
        // ordering; when the table is empty the field is left unset.
        DynamicObject object = QueryServiceHelper.queryOne("bd_period_type", "id",
                new QFilter("1", "=", 1).toArray());
        if (null != object) {
            this.getModel().setValue("calculateperiodtype", object.getLong("id"));
        }
    }

    /**
     * 设置默认账簿类型
     */
    private void setDefaultAccountBookType() {
        // The default book type is one row whose accounttype is "1"; when none exists the field is
        // left unset.
        DynamicObject object = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
                new QFilter("accounttype", "=", "1").toArray());
        if (null != object) {
            this.getModel().setValue("accountbooktype", object.getLong("id"));
        }
    }

    /**
     * 设置默认核算视图
     */
    private void setDefaultCalculateView() {
        // A zero id from the lookup means no main view was found, and the field is then left as it
        // is.
        Long viewId = this.getDefaultCalculateViewId();
        if (IDUtils.isNotEmptyLong(viewId)) {
            this.getModel().setValue("calculateview", viewId);
        }
    }

    /**
     * 获取默认核算视图
     *
     * @return
     */
    private Long getDefaultCalculateViewId() {
        // Returns 0L rather than null when no accounting system is chosen or the system has no
        // main view, so callers test the result with IDUtils.isNotEmptyLong.
        DynamicObject calculateModel = (DynamicObject) this.getModel().getValue("calculatemodel");
        if (calculateModel == null) {
            return 0L;
        }

        Long calculateModelId = calculateModel.getLong("id");
        // The main view is the bd_accountingsysviewsch row of the chosen accounting system whose
        // ismainview flag is true.
        QFilter qFilter = new QFilter("accountingsys", "=", calculateModelId)
                .and("ismainview", "=", true);
        DynamicObject object = QueryServiceHelper.queryOne("bd_accountingsysviewsch",
                "id", qFilter.toArray());
        if (object != null) {
            return object.getLong("id");
        }
        return 0L;
    }

    /**
     * 设置默认核算体系
     */
    private void setDefaultCalculateModel() {
        // All accounting systems are read ordered by number, and the first one becomes the
        // default; with none, the field stays empty.
        DynamicObjectCollection objects = QueryServiceHelper.query("bd_accountingsys", "id",
                new QFilter("1", "=", 1).toArray(), "number");
        if (CollectionUtils.isNotEmpty(objects)) {
            this.getModel().setValue("calculatemodel", objects.get(0).getLong("id"));
        }
    }

    /**
     * 设置默认一体化维度映射方案
     */
    private void setDefaultDimMapScheme() {
        // All three entries are cleared first, so without a dataset the form is left with no
        // scheme, no conditions and no mapping rows.
        this.getModel().deleteEntryData(MAP_SCHEME_ENTRY);
        this.getModel().deleteEntryData(MAP_CONDITION_ENTRY);
        this.getModel().deleteEntryData(getDimMappingEntryKey());
        if (IDUtils.isNotEmptyLong(this.getDatasetId())) {
            int newEntryRow = this.getModel().createNewEntryRow(MAP_SCHEME_ENTRY);
            String defaultTitle = ResManager.loadKDString("总账集成方案",
                    "GLDataIntegrationPlugin_1", "epm-eb-formplugin");
            this.getModel().setValue("mapschemetitle", defaultTitle, newEntryRow);
            // The level is the row index plus one, so the first new row (index 0) gets level 1.
            this.getModel().setValue("mapschemelevel", newEntryRow + 1, newEntryRow);
            CardEntry cardEntry = this.getControl(MAP_SCHEME_ENTRY);
            // The card is selected before the simulated click because entryRowClick clears both
            // grids when no card is selected. The click loads the new scheme's empty JSON, which
            // fills default mappings for every dimension.
            cardEntry.selectCard(0);
            this.entryRowClick(new RowClickEvent(this.getControl(MAP_SCHEME_ENTRY), 0));
        }
    }

    /**
     * 设置条件字段下拉框
     */
    private void setConditionFieldComboItems() {
        // Maps each combo value to its caption; it is cached at the end and later used to turn
        // stored field numbers back into display titles.
        Map<String, String> fieldToTitleMap = new HashMap<>(16);
        GlBizFieldType[] fieldTypes = GlBizFieldType.values();
        List<ComboItem> fieldItems = new ArrayList<>(fieldTypes.length);
        List<SimpleObject> calDimensions = DataIntegrationQueryService.getInstance().getCalDimensions();
        for (GlBizFieldType value : fieldTypes) {
            // The DIMENSION type is expanded into one item per calculation dimension, with the
            // dimension number as value. When no calculation dimensions exist, DIMENSION falls to
            // the else branch and gets a single generic item.
            if (value == GlBizFieldType.DIMENSION && CollectionUtils.isNotEmpty(calDimensions)) {
                for (SimpleObject calDimension : calDimensions) {
                    String name = calDimension.getName();
                    String number = calDimension.getNumber();
                    fieldItems.add(new ComboItem(new LocaleString(name), number));
                    fieldToTitleMap.put(number, name);
                }
            } else {
                String val = value.getNumber();
                String caption = GlBizFieldType.getEntityTextByType(value);
                fieldItems.add(new ComboItem(new LocaleString(caption), val));
                fieldToTitleMap.put(val, caption);
            }
        }
        // The condition field combo and the source field combo share the same item list.
        ComboEdit fieldEdit = this.getControl("c_field");
        fieldEdit.setComboItems(fieldItems);
        // 源字段名称下拉列表选项
        ComboEdit fgSrcFieldNameEdit = this.getControl("glsrcfield");
        fgSrcFieldNameEdit.setComboItems(fieldItems);

        // The field-type combo lists only the enum types, with no expansion, so a condition row
        // can hold a specific field in c_field and its broad type in c_fieldtype.
        List<ComboItem> fieldTypeItems = new ArrayList<>(fieldTypes.length);
        for (GlBizFieldType fieldType : fieldTypes) {
            String val = fieldType.getNumber();
            String caption = GlBizFieldType.getEntityTextByType(fieldType);
            fieldTypeItems.add(new ComboItem(new LocaleString(caption), val));
        }
        ComboEdit fieldTypeEdit = this.getControl("c_fieldtype");
        fieldTypeEdit.setComboItems(fieldTypeItems);

        CompareSign[] compareSigns = CompareSign.values();
        List<ComboItem> compareSignItems = new ArrayList<>(compareSigns.length);
        for (CompareSign compareSign : compareSigns) {
            compareSignItems.add(new ComboItem(new LocaleString(compareSign.getText()), compareSign.getVal()));
        }
        ComboEdit compareSignEdit = this.getControl("c_comparesign");
        compareSignEdit.setComboItems(compareSignItems);
        // A non-null argument stores the map in the page cache; the returned empty map is not
        // needed here.
        getOrCacheFieldToTitleMap(fieldToTitleMap);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The combos are rebuilt before the summary text, because glMapConditionsToString reads
        // the field-to-title map that setConditionFieldComboItems caches.
        super.afterLoadData(e);
        initCurrencyList();
        this.setGetDataComboItems(false);
        this.setConditionFieldComboItems();
        this.updateShowConditionText();
        this.updateIntegrationRangeEntry(false);
    }

    /**
     * 更新维度映射方案分录展示的适用条件文本
     */
    private void updateShowConditionText() {
        // Summary text is written straight onto each scheme row inside beginInit/endInit, and
        // updateView then sends it to the client. Rows with no condition JSON keep whatever
        // summary they already hold.
        this.getModel().beginInit();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MAP_SCHEME_ENTRY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                String conditionJson = object.getString("dimmapconditionjson");
                if (StringUtils.isEmpty(conditionJson)) {
                    continue;
                }
                List<GLMapCondition> conditions = ObjectSerialUtil.parseObject(conditionJson,
                        new TypeReference<List<GLMapCondition>>() {
                        });
                object.set("mapschemesum", this.glMapConditionsToString(conditions));
            }
        }
        this.getModel().endInit();
        this.getView().updateView(MAP_SCHEME_ENTRY);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The source-system panel and its fields are shown, flexpanelap3 is shown only when
        // isNewEbForm is false, and the first scheme card is selected.
        this.getView().setVisible(true, "flexpanelap21");
        this.getView().setVisible(true, "currency", "getdatatype", "calculatemodel", "calculateview",
                "calculateorgmem", "accounttable", "accountbooktype", "calculateperiodtype");
        this.getView().setVisible(!this.isNewEbForm(), "flexpanelap3");
        CardEntry cardEntry = this.getControl(MAP_SCHEME_ENTRY);
        cardEntry.selectCard(0);
        this.getView().setVisible(true, "includecepl");
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Each grid has its own binding logic, chosen by the entry key of the grid being bound.
        super.entryGridBindData(e);
        EntryGrid entryGrid = (EntryGrid) e.getSource();
        String entryKey = entryGrid.getEntryKey();
        if ("gldimmapentity".equals(entryKey)) {
            this.dimMappingEntryBindData();
        } else if (MAP_CONDITION_ENTRY.equals(entryKey)) {
            this.mapConditionEntryBindData();
        }
    }

    /**
     * 条件分录行数据绑定，控制是否可输入值
     */
    private void mapConditionEntryBindData() {
        // The value cell of a row is disabled when its compare sign is is_null or is_notnull,
        // since those signs take no value. An unknown sign (getEnum returning null) leaves the
        // cell enabled.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MAP_CONDITION_ENTRY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            int row = 0;
            for (DynamicObject object : entryEntity) {
                CompareSign compareSign = CompareSign.getEnum(object.getString("c_comparesign"));
                boolean isEnable = compareSign != CompareSign.is_notnull && compareSign != CompareSign.is_null;
                this.getView().setEnable(isEnable, row, "c_valueshow");

                row++;
            }
        }
    }

    /**
     * 维度映射分录数据绑定，控制可编辑字段
     */
    private void dimMappingEntryBindData() {
        // Without both a model and a dataset there is no dimension cache to consult, so the cells
        // keep their default state.
        Long modelId = this.getModelId();
        Long datasetId = this.getDatasetId();
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(datasetId)) {
            return;
        }
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("gldimmapentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            int row = 0;
            for (DynamicObject object : entryEntity) {
                String dimNumber = object.getString("gltardimnumber");
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                // Rows whose target dimension is not in the model cache are left untouched.
                if (dimension == null) {
                    continue;
                }
                // Three cells are switched per row: source field name, member mapping and fixed
                // target member. Each decision comes from the dimension alone, through the
                // isEnable helpers.
                this.getView().setEnable(isEnableSetSourceField(dimension), row,
                        "glsrcfieldname");
                this.getView().setEnable(isEnableSetDimMemMapping(dimension), row,
                        "gldimmembmap");
                this.getView().setEnable(isEnableSetPointTarDimMem(dimension), row,
                        "gldimmembnumshow");

                row++;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Clicks on calculateorgmem, though registered, reach only the base class handler.
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        if ("c_valueshow".equals(sourceKey)) {
            this.conditionValueSelect();
        } else if ("glsrcfieldname".equals(sourceKey)) {
            this.sourceFieldSelect();
        }
    }

    /**
     * 源字段选择
     */
    private void sourceFieldSelect() {
        // The target dimension is read from the focused mapping row; with none, no picker opens.
        String dimNumber = (String) this.getModel().getValue("gltardimnumber");
        if (StringUtils.isEmpty(dimNumber)) {
            return;
        }
        List<GlBizFieldType> needShowFieldType = new ArrayList<>(10);
        // The picker's field types depend on the target. Entity gets ORG and DIMENSION;
        // InternalCompany and non-system dimensions get DIMENSION only. Any other system dimension
        // that passes SysDimensionEnum.include gets an empty list.
        if (SysDimensionEnum.include(dimNumber, true) && !SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
            // 系统维度（内部往来除外）
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                // 目标维度为组织
                needShowFieldType.add(GlBizFieldType.ORG);
                needShowFieldType.add(GlBizFieldType.DIMENSION);
            }
        } else {
            // 非系统维度或内部往来
            needShowFieldType.add(GlBizFieldType.DIMENSION);
        }
        // 获取已经选择的源字段，不在这些字段中选
        Set<String> selectedSourceFiled = this.getSelectedSourceFiled();
        // 去除目标维度对应的源字段标识
        selectedSourceFiled.remove(dimNumber);
        // Both lists are sent to the picker as Base64-serialised custom parameters. The picker's
        // result returns through closedCallBack under the action id "sourceFieldSelect" and is
        // handled when it is a GLField.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_datainterfieldselect");
        CloseCallBack closeCallBack = new CloseCallBack(this, "sourceFieldSelect");
        showParameter.setCustomParam("needShowFieldType", SerializationUtils.serializeToBase64(needShowFieldType));
        showParameter.setCustomParam("selectedSourceFiled", SerializationUtils.serializeToBase64(selectedSourceFiled));
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("字段选择", "GLDataIntegrationPlugin_3", "epm-eb-formplugin"));
        this.getView().showForm(showParameter);
    }

    /**
     * 获取已经选择的源字段
     *
     * @return
     */
    private Set<String> getSelectedSourceFiled() {
        // Gathers the non-empty source field numbers of every mapping row. A new mutable set is
        // returned even when the grid is empty, so the caller can remove from it.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("gldimmapentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            Set<String> fields = new HashSet<>(16);
            for (DynamicObject object : entryEntity) {
                String srcField = object.getString("glsrcfield");
                if (StringUtils.isNotEmpty(srcField)) {
                    fields.add(srcField);
                }
            }
            return fields;
        }
        return new HashSet<>(0);
    }

    /**
     * 条件值选择
     */
    private void conditionValueSelect() {
        // Checks run in order, each showing a tip and stopping: the field must be set, the compare
        // sign must be known, and the sign must not be is_null or is_notnull. An unknown field
        // type then stops silently.
        String field = (String) this.getModel().getValue("c_field");
        if (StringUtils.isEmpty(field)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择字段。",
                    "GLDataIntegrationPlugin_4", "epm-eb-formplugin"));
            return;
        }
        CompareSign compareSign = CompareSign.getEnum((String) this.getModel().getValue("c_comparesign"));
        if (compareSign == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择条件。",
                    "GLDataIntegrationPlugin_5", "epm-eb-formplugin"));
            return;
        }
        if (compareSign == CompareSign.is_null || compareSign == CompareSign.is_notnull) {
            this.getView().showTipNotification(ResManager.loadKDString("条件是为空或者不为空时不用选择值。",
                    "GLDataIntegrationPlugin_6", "epm-eb-formplugin"));
            return;
        }
        String fieldType = (String) this.getModel().getValue("c_fieldtype");
        GlBizFieldType conditionFieldType = GlBizFieldType.getTypeByNumber(fieldType);
        if (conditionFieldType == null) {
            return;
        }
        // Some field types need a source setting first: ORG needs a view, ACCOUNT an account table
        // and PERIOD a period type. The getters return 0L when their field is empty.
        Long calViewId = this.getCalViewId();
        Long accountTableId = this.getAccountTableId();
        Long accountPeriodTypeId = this.getAccountPeriodTypeId();
        if (conditionFieldType == GlBizFieldType.ORG && IDUtils.isEmptyLong(calViewId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算视图。",
                    "GLDataIntegrationPlugin_2", "epm-eb-formplugin"));
            return;
        } else if (conditionFieldType == GlBizFieldType.ACCOUNT && IDUtils.isEmptyLong(accountTableId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择源系统面板中科目表。",
                    "GLDataIntegrationPlugin_20", "epm-eb-formplugin"));
            return;
        } else if (conditionFieldType == GlBizFieldType.PERIOD && IDUtils.isEmptyLong(accountPeriodTypeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择源系统面板中会计期间类型。",
                    "GLDataIntegrationPlugin_21", "epm-eb-formplugin"));
            return;
        }
        // The list form depends on the field type. ORG opens bos_org. DIMENSION opens the base
        // data named in the valuesource of the dimension definition whose number is the chosen
        // field. Other types use their own form key.
        String entityName;
        if (conditionFieldType == GlBizFieldType.ORG) {
            entityName = "bos_org";
        } else if (conditionFieldType == GlBizFieldType.DIMENSION) {
            // 维度
            DynamicObject object = QueryServiceHelper.queryOne(GlBizFieldType.DIMENSION.getFieldFormKey(),
                    "valuesource", new QFilter("number", "=", field)
                            .and("valuesource", "is not null", "").toArray());
            if (object == null) {
                this.getView().showTipNotification(ResManager.loadKDString("找不到当前字段实体的基础资料。",
                        "GLDataIntegrationPlugin_7", "epm-eb-formplugin"));
                return;
            }
            entityName = object.getString("valuesource");
        } else {
            entityName = conditionFieldType.getFieldFormKey();
        }
        // Only in and not_in allow picking several rows; every other sign opens a single-select
        // list.
        boolean isMultiSelect = (compareSign == CompareSign.in || compareSign == CompareSign.not_in);
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(entityName, isMultiSelect);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "conditionValueSelect"));
        // ORG passes the view to the list through the query service. ACCOUNT is filtered by
        // account table and PERIOD by period type; other types get an empty filter list.
        List<QFilter> qFilters = new ArrayList<>(4);
        if (conditionFieldType == GlBizFieldType.ORG) {
            DataIntegrationQueryService.getInstance().setViewNumberParamBeforeSelCalOrg(listShowParameter, calViewId);
        } else if (conditionFieldType == GlBizFieldType.ACCOUNT) {
            qFilters.add(new QFilter("accounttable", "=", accountTableId));
        } else if (conditionFieldType == GlBizFieldType.PERIOD) {
            qFilters.add(new QFilter("periodtype", "=", accountPeriodTypeId));
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        // 回显
        String valueRecord = (String) this.getModel().getValue("c_value");
        if (StringUtils.isNotEmpty(valueRecord)) {
            List<SimpleObject> members = ObjectSerialUtil.parseObject(valueRecord,
                    new TypeReference<List<SimpleObject>>() {
                    });
            Object[] selectIds = members.stream().map(SimpleObject::getId).toArray();
            listShowParameter.setSelectedRows(selectIds);
        }
        // The chosen rows return through closedCallBack under the action id
        // "conditionValueSelect".
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The action id set on each CloseCallBack decides which handler gets the returned data.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if ("conditionValueSelect".equals(actionId)) {
            this.conditionValueSelectCallBack(returnData);
        } else if ("sourceFieldSelect".equals(actionId)) {
            this.sourceFieldSelectCallBack(returnData);
        }
    }

    @Override
    protected void pointDimMemberSelectCallBack(Object returnData) {
        // Only the first selected row is used. Choosing a fixed target member clears the member
        // mapping and the source field of the row, so that row maps to one fixed member.
        if (returnData instanceof ListSelectedRowCollection) {
            this.getModel().beginInit();
            ListSelectedRow selectedRow = ((ListSelectedRowCollection) returnData).get(0);
            String number = selectedRow.getNumber();
            String name = selectedRow.getName();

            this.getModel().setValue(getPointTarMemShowFieldKey(), name);
            this.getModel().setValue(getPointTarMemFieldKey(), number);
            this.getModel().setValue(getDimMappingFieldKey(), null);
            this.getModel().setValue("glsrcfieldname", null);
            this.getModel().setValue("glsrcfield", null);
            if (selectedRow.getDataMap() != null) {
                // The view id comes from the row's data map, with 0L when the map has no viewid
                // key.
                this.getModel().setValue("gldimmembviewid", selectedRow.getDataMap().getOrDefault("viewid", 0L));
            }
            // The fields were written in init mode, so the grid is refreshed, and the scheme JSON
            // and the range entry are updated explicitly after endInit.
            this.getModel().endInit();
            this.getView().updateView(getDimMappingEntryKey());
            this.storeDimMapSchemeJson();
            // 更新集成范围分录维度成员信息
            this.updateIntegrationRangeEntry(false);
        }
    }

    /**
     * 源字段选择回调，将选择结果回写到分录
     *
     * @param returnData
     */
    private void sourceFieldSelectCallBack(Object returnData) {
        // A source field result sets both its name and number, and clears the member mapping and
        // the fixed member, which would no longer match the new source.
        if (returnData instanceof GLField) {
            this.getModel().beginInit();
            GLField glField = (GLField) returnData;
            this.getModel().setValue("glsrcfieldname", glField.getName());
            this.getModel().setValue("glsrcfield", glField.getNumber());
            this.getModel().setValue(getDimMappingFieldKey(), null);
            this.getModel().setValue(getPointTarMemFieldKey(), null);
            this.getModel().setValue(getPointTarMemShowFieldKey(), null);
            this.getModel().endInit();
            this.getView().updateView(getDimMappingEntryKey());
            this.storeDimMapSchemeJson();
        }
    }

    /**
     * 条件值选择回调
     *
     * @param returnData
     */
    private void conditionValueSelectCallBack(Object returnData) {
        // Each selected row becomes a SimpleObject of primary key as Long, name and number.
        // c_value holds them as JSON, and c_valueshow shows the names bracketed, e.g. "[A, B]". An
        // empty selection clears c_valueshow while c_value becomes an empty JSON list.
        if (returnData instanceof ListSelectedRowCollection) {
            this.getModel().beginInit();
            ListSelectedRowCollection values = (ListSelectedRowCollection) returnData;
            List<SimpleObject> members = new ArrayList<>(values.size());
            for (ListSelectedRow value : values) {
                members.add(new SimpleObject(IDUtils.toLong(value.getPrimaryKeyValue()), value.getName(), value.getNumber()));
            }
            this.getModel().setValue("c_value", SerializationUtils.toJsonString(members));
            this.getModel().setValue("c_valueshow", members.isEmpty() ? null :
                    Arrays.toString(members.stream().map(SimpleObject::getName).toArray()));
            this.getModel().endInit();
            this.getView().updateView(MAP_CONDITION_ENTRY);
            // After endInit the grid is refreshed and the focused scheme's condition JSON and
            // summary are rewritten from the whole grid.
            this.storeConditionFilterJson();
        }
    }

    @Override
    protected void updateIntegrationRangeEntry(boolean dataSetChanged) {
        super.updateIntegrationRangeEntry(dataSetChanged);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The parent name tells which entry an entry field belongs to; it routes edits in the
        // condition grid and the mapping grid to their own handlers.
        String parentName = e.getProperty().getParent().getName();
        // Header fields are tested by name before the entry parents, and getdatatype and currency
        // after them. Only the first change in the change set is read.
        if ("calculatemodel".equals(name)) {
            this.calculateModelChanged();
        } else if ("datasetid".equals(name)) {
            // 重新加载维度映射方案、集成范围
            this.reloadPageMapSchemeAndRangeData();
        } else if ("calculateview".equals(name)) {
            this.calculateViewChanged();
        } else if ("accounttable".equals(name)) {
            // 清除科目相关的条件值和成员映射
            this.dealMapEntryDimMemMap(GlBizFieldType.ACCOUNT);
        } else if ("calculateperiodtype".equals(name)) {
            // 清除期间相关的条件值和成员映射
            this.dealMapEntryDimMemMap(GlBizFieldType.PERIOD);
        } else if ("calculateorgmem".equals(name)) {
            // A change of organisation members may fill in the account table and currency from an
            // account book.
            this.calculateOrgMemChanged();
        } else if (MAP_CONDITION_ENTRY.equals(parentName)) {
            this.mapConditionEntryDataChanged(name);
        } else if ("gldimmapentity".equals(parentName)) {
            this.dimMapEntryDataChanged(name, e);
        } else if ("getdatatype".equals(name)) {
            // 取数类型变更
            this.dealDataTypeChange((String) e.getChangeSet()[0].getNewValue());
        } else if ("currency".equals(name)) {
            this.dealCurrencyChange(e.getChangeSet()[0]);
        }
    }

    /**
     * 处理币别选择后的逻辑，选择综合本位币时取数类型必须支持本位币取数，否则恢复原币别。
     *
     * @param changeData
     */
    private void dealCurrencyChange(ChangeData changeData) {
        // Choosing the combined base currency ("-1") is refused when the get-data type is unset or
        // does not support base currency. The currency then goes back to its old value with a tip;
        // e.g. with no get-data type chosen, selecting "-1" reverts at once.
        String newCurrency = (String) changeData.getNewValue();
        if ("-1".equals(newCurrency)) {
            DataIntegrationGetDataType dataType = DataIntegrationGetDataType.getEnum((String) this.getValue("getdatatype", null));
            if (dataType == null || !dataType.isBaseCurrency()) {
                String oldCurrency = (String) changeData.getOldValue();
                this.getModel().setValue(CURRENCY_KEY, oldCurrency);
                this.getView().showTipNotification(ResManager.loadKDString("当前取数类型不可选择综合本位币。",
                        "GLDataIntegrationPlugin_27", "epm-eb-formplugin"));
            }
        }
    }

    private void dealDataTypeChange(String newVal) {
        // The reverse case: switching to a get-data type without base-currency support while "-1"
        // is selected clears the currency instead of reverting the type.
        DataIntegrationGetDataType dataType = DataIntegrationGetDataType.getEnum(newVal);
        if ((dataType == null || !dataType.isBaseCurrency()) && "-1".equals(this.getValue(CURRENCY_KEY, null))) {
            // 选择了综合本位币，但是切换到不支持取该值的取数类型，清空币别
            this.getModel().setValue(CURRENCY_KEY, null);
        }
    }

    /**
     * 核算组织变化，设置默认科目表默认币别
     */
    private void calculateOrgMemChanged() {
        // The selected organisation members are read by their fbasedataid_id. One gl_accountbook
        // row for any of those organisations gives the default account table and base currency.
        // When several books match, whichever row queryOne returns is used.
        DynamicObjectCollection calOrgMems = (DynamicObjectCollection) this.getModel().getValue("calculateorgmem");
        if (CollectionUtils.isNotEmpty(calOrgMems)) {
            List<Long> ids = calOrgMems.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
            DynamicObject object = QueryServiceHelper.queryOne("gl_accountbook",
                    "accounttable, basecurrency", new QFilter("org", "in", ids).toArray());
            if (object != null) {
                this.getModel().setValue("accounttable", object.getLong("accounttable"));
                // The base currency is stored as a string, the same form as the currency combo
                // values built in initCurrencyList.
                this.getModel().setValue("currency", object.getString("basecurrency"));
            }
        }
    }

    /**
     * 核算视图、科目表、期间类型变化时，清除分录中对应类型的适用条件值和维度成员映射
     *
     * @param glBizFieldType
     */
    private void dealMapEntryDimMemMap(GlBizFieldType glBizFieldType) {
        // The focused card is remembered so that it can be reselected after the entry view is
        // refreshed.
        CardEntry cardEntry = this.getControl(MAP_SCHEME_ENTRY);
        int focusRow = cardEntry.getEntryState().getFocusRow();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MAP_SCHEME_ENTRY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            this.getModel().beginInit();
            // Every scheme is processed, not just the focused one. Conditions of the given type
            // lose their chosen values, and mappings whose source field resolves to that type lose
            // their member mapping id (set to 0). E.g. after an account table change, an ACCOUNT
            // condition keeps its field and sign but has no values.
            for (DynamicObject dimMapScheme : entryEntity) {
                String conditionJson = dimMapScheme.getString("dimmapconditionjson");
                if (StringUtils.isNotEmpty(conditionJson)) {
                    List<GLMapCondition> conditions = ObjectSerialUtil.parseObject(conditionJson,
                            new TypeReference<List<GLMapCondition>>() {
                            });
                    for (GLMapCondition condition : conditions) {
                        GlBizFieldType fieldType = condition.getFieldType();
                        if (fieldType == glBizFieldType) {
                            condition.setMemValues(null);
                        }
                    }
                    dimMapScheme.set("dimmapconditionjson", SerializationUtils.toJsonString(conditions));
                }
                String dimMapJson = dimMapScheme.getString("dimmemmapjson");
                if (StringUtils.isNotEmpty(dimMapJson)) {
                    List<DataIntegrationDimMap> dimMapList = ObjectSerialUtil.parseObject(dimMapJson,
                            new TypeReference<List<DataIntegrationDimMap>>() {
                            });
                    for (DataIntegrationDimMap dataIntegrationDimMap : dimMapList) {
                        String dimSource = dataIntegrationDimMap.getDimsource();
                        if (StringUtils.isEmpty(dimSource)) {
                            continue;
                        }
                        GlBizFieldType typeByNumber = GlBizFieldType.getTypeByNumber(dimSource);
                        if (glBizFieldType == typeByNumber) {
                            dataIntegrationDimMap.setDimmembmapid(0L);
                        }
                    }
                    dimMapScheme.set("dimmemmapjson", SerializationUtils.toJsonString(dimMapList));
                }
            }
            this.getModel().endInit();
            this.getView().updateView(MAP_SCHEME_ENTRY);
            // Reselecting the card and simulating a click reloads both detail grids from the
            // rewritten JSON. Math.max turns a focus row of -1 into 0.
            cardEntry.selectCard(focusRow);
            this.entryRowClick(new RowClickEvent(this.getControl(MAP_SCHEME_ENTRY), Math.max(focusRow, 0)));
        }
    }

    /**
     * 维度映射分录编辑，存储映射方案
     *
     * @param propName
     */
    private void dimMapEntryDataChanged(String propName, PropertyChangedArgs e) {
        // Whatever the edited mapping field, the scheme JSON is rewritten and the range entry
        // refreshed afterwards.
        if ("gldimmembmap".equals(propName)) {
            // 维度映射成员映射
            this.dimMemberMapChanged(e);
        } else if ("gldimmembnumshow".equals(propName)) {
            // 维度目标点成员
            this.pointDimMemberChanged();
        } else if ("glsrcfieldname".equals(propName)) {
            this.sourceFieldChanged();
        }
        this.storeDimMapSchemeJson();
        this.updateIntegrationRangeEntry(false);
    }

    /**
     * 源字段回写
     */
    private void sourceFieldChanged() {
        // Clearing the source field name by hand also clears the stored source number and the
        // member mapping that depended on it.
        String value = (String) this.getModel().getValue("glsrcfieldname");
        if (StringUtils.isEmpty(value)) {
            this.getModel().beginInit();
            this.getModel().setValue("glsrcfield", null);
            this.getModel().setValue(getDimMappingFieldKey(), null);
            this.getModel().endInit();
            this.getView().updateView(getDimMappingEntryKey());
        }
    }

    /**
     * 点维度成员回写控制
     */
    private void pointDimMemberChanged() {
        // Clearing the displayed fixed member clears the stored member number as well.
        String value = (String) this.getModel().getValue("gldimmembnumshow");
        if (StringUtils.isEmpty(value)) {
            this.getModel().beginInit();
            this.getModel().setValue(getPointTarMemFieldKey(), null);
            this.getModel().endInit();
            this.getView().updateView(MAP_CONDITION_ENTRY);
        }
    }

    /**
     * 维度成员映射变化处理
     *
     * @param e
     */
    private void dimMemberMapChanged(PropertyChangedArgs e) {
        // Any change to the member mapping first clears the fixed target member and its view,
        // keeping the two options exclusive.
        this.getModel().beginInit();
        this.getModel().setValue("gldimmembnumshow", null);
        this.getModel().setValue("gldimmembnum", null);
        this.getModel().setValue("gldimmembviewid", null);
        this.getModel().endInit();
        this.getView().updateView(getDimMappingEntryKey());
        // With a new mapping, the target dimension comes from the changed row and the view from
        // the "view" key of the mapping's targetsysinfo JSON. A cleared mapping passes a null
        // dimension and view 0 to the range handler.
        DynamicObject dynamicObject = (DynamicObject) e.getChangeSet()[0].getNewValue();
        String dimNum = null;
        Long viewId = 0L;
        if (dynamicObject != null) {
            dimNum = e.getChangeSet()[0].getDataEntity().getString("gltardimnumber");
            String targetsysinfo = dynamicObject.getString("targetsysinfo");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(targetsysinfo)) {
                Map map = JSON.parseObject(targetsysinfo, Map.class);
                if (map.containsKey("view")) {
                    viewId = IDUtils.toLong(map.get("view"));
                }
            }
        }
        this.clearIntegrationRangeEntryWhenViewChange(dimNum, viewId);
    }


    /**
     * 条件分录编辑
     *
     * @param propName
     */
    private void mapConditionEntryDataChanged(String propName) {
        // Handlers run in init mode; afterwards the grid is refreshed and the condition JSON
        // stored once for the whole edit.
        this.getModel().beginInit();
        if ("c_field".equals(propName)) {
            this.conditionFieldChanged();
        } else if ("c_comparesign".equals(propName)) {
            this.conditionCompareSignChanged();
        } else if ("c_valueshow".equals(propName)) {
            this.conditionValueChanged();
        }
        this.getModel().endInit();
        this.getView().updateView(MAP_CONDITION_ENTRY);
        this.storeConditionFilterJson();
    }

    /**
     * 存储适用条件分录json
     */
    private void storeConditionFilterJson() {
        // Every grid row, in grid order, becomes a GLMapCondition with brackets, field, type,
        // sign, parsed values and connector. The summary text and the JSON go to the current
        // scheme row; an empty grid sets both to null.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MAP_CONDITION_ENTRY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            List<GLMapCondition> glMapConditions = new ArrayList<>(entryEntity.size());
            for (DynamicObject object : entryEntity) {
                int leftB = object.getInt("c_leftb");
                String field = object.getString("c_field");
                String fieldType = object.getString("c_fieldtype");
                String compareSign = object.getString("c_comparesign");
                String value = object.getString("c_value");
                int rightB = object.getInt("c_rightb");
                String logic = object.getString("c_logic");
                GLMapCondition glMapCondition = new GLMapCondition();
                glMapCondition.setLeftB(leftB);
                glMapCondition.setField(field);
                glMapCondition.setFieldType(GlBizFieldType.getTypeByNumber(fieldType));
                glMapCondition.setCompareSign(CompareSign.getEnum(compareSign));
                if (StringUtils.isNotEmpty(value)) {
                    List<SimpleObject> members = ObjectSerialUtil.parseObject(value,
                            new TypeReference<List<SimpleObject>>() {
                            });
                    glMapCondition.setMemValues(members);
                }
                glMapCondition.setRightB(rightB);
                glMapCondition.setConnectSign(logic);
                glMapConditions.add(glMapCondition);
            }
            this.getModel().setValue("mapschemesum", glMapConditionsToString(glMapConditions));
            this.getModel().setValue("dimmapconditionjson", SerializationUtils.toJsonString(glMapConditions));
        } else {
            this.getModel().setValue("mapschemesum", null);
            this.getModel().setValue("dimmapconditionjson", null);
        }
    }

    /**
     * 适用条件转换为文本
     *
     * @param glMapConditions
     * @return
     */
    private String glMapConditionsToString(List<GLMapCondition> glMapConditions) {
        // The field-to-title map is read from the page cache; an empty cache leaves titles
        // unresolved.
        Map<String, String> fieldToTitleMap = this.getOrCacheFieldToTitleMap(null);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < glMapConditions.size(); i++) {
            GLMapCondition glMapCondition = glMapConditions.get(i);
            int leftB = glMapCondition.getLeftB();
            String field = glMapCondition.getField();
            CompareSign compareSign = glMapCondition.getCompareSign();
            List<String> valueNames = glMapCondition.getMemValueNames();
            int rightB = glMapCondition.getRightB();
            String connectSign = glMapCondition.getConnectSign();
            // A row is left out of the text when it has no field, or no values while its sign is
            // neither is_null nor is_notnull.
            if (StringUtils.isEmpty(field)
                    || (CollectionUtils.isEmpty(valueNames)
                    && compareSign != CompareSign.is_notnull && compareSign != CompareSign.is_null)) {
                // 过滤不完整的
                continue;
            }
            // Each left bracket adds "( " and each right bracket " )". E.g. leftB 1 and rightB 1
            // with an equals-type sign and values A and B give "( Title <sign text> [A, B] )".
            for (int j = 0; j < leftB; j++) {
                result.append("( ");
            }
            result.append(fieldToTitleMap.get(field));
            // For in and not_in the "..." inside the sign text is replaced by the bracketed value
            // list. is_null and is_notnull print the sign alone, and other signs print the sign
            // followed by the list.
            if (compareSign == CompareSign.in || compareSign == CompareSign.not_in) {
                String sq = compareSign.getText().replace("...", Arrays.toString(valueNames.toArray()));
                result.append(" ").append(sq).append(" ");
            } else if (compareSign == CompareSign.is_null || compareSign == CompareSign.is_notnull) {
                result.append(" ").append(compareSign.getText()).append(" ");
            } else {
                result.append(" ").append(compareSign.getText()).append(" ");
                result.append(Arrays.toString(valueNames.toArray()));
            }
            for (int j = 0; j < rightB; j++) {
                result.append(" )");
            }
            // The connector title is appended after every condition except the one at the last
            // list index, and each condition ends with a newline.
            if (i < (glMapConditions.size() - 1)) {
                // 不是最后一个加逻辑关系
                result.append(" ").append(LogicSign.getEnum(connectSign).getTitle().loadKDString());
            }
            result.append("\n");
        }
        return result.toString();
    }

    /**
     * 存储维度影射json
     */
    private void storeDimMapSchemeJson() {
        // One DataIntegrationDimMap is built per mapping row, in grid order, and the list is
        // stored as the current scheme's dimmemmapjson; an empty grid stores null.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("gldimmapentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            List<DataIntegrationDimMap> dataIntegrationDimMaps = new ArrayList<>(entryEntity.size());
            // Ids are generated in one batch the size of the grid, but only rows without an id
            // take one, in order. E.g. with 5 rows of which 2 lack ids, 5 ids are made and the
            // first 2 used. The new ids are not written back onto the rows.
            long[] ids = GlobalIdUtil.genGlobalLongIds(entryEntity.size());
            int i = 0;
            for (DynamicObject object : entryEntity) {
                DataIntegrationDimMap dataIntegrationDimMap = new DataIntegrationDimMap();
                dataIntegrationDimMaps.add(dataIntegrationDimMap);
                long id = object.getLong("id");
                if (IDUtils.isEmptyLong(id)) {
                    id = ids[i++];
                }
                dataIntegrationDimMap.setId(id);
                dataIntegrationDimMap.setDimsource(object.getString("glsrcfield"));
                dataIntegrationDimMap.setDimtarget(object.getString("gltardimnumber"));
                dataIntegrationDimMap.setDimmembmapid(object.getLong("gldimmembmap.id"));
                dataIntegrationDimMap.setDimmembnum(object.getString("gldimmembnum"));
                // The view can be a raw Long (as set by loadDimMappingEntry) or a base-data
                // DynamicObject; any other value leaves the view unset.
                Object gldimmembviewid = object.get("gldimmembviewid");
                if (gldimmembviewid instanceof Long) {
                    dataIntegrationDimMap.setDimmembviewid(IDUtils.toLong(gldimmembviewid));
                } else if (gldimmembviewid instanceof DynamicObject) {
                    dataIntegrationDimMap.setDimmembviewid(((DynamicObject) gldimmembviewid).getLong("id"));
                }
            }
            this.getModel().setValue("dimmemmapjson", SerializationUtils.toJsonString(dataIntegrationDimMaps));
        } else {
            this.getModel().setValue("dimmemmapjson", null);
        }
    }

    /**
     * 字段值变化控制
     */
    private void conditionValueChanged() {
        // Clearing the displayed value text also clears the JSON value list behind it.
        String value = (String) this.getModel().getValue("c_valueshow");
        if (StringUtils.isEmpty(value)) {
            this.getModel().setValue("c_value", null);
        }
    }

    /**
     * 比较关系变化控制
     */
    private void conditionCompareSignChanged() {
        // A new compare sign drops the chosen values, because values picked for one sign, such as
        // several rows for in, may not suit another.
        this.getModel().setValue("c_valueshow", null);
        this.getModel().setValue("c_value", null);
    }

    /**
     * 字段变化处理
     */
    private void conditionFieldChanged() {
        // Changing the field drops its values, and c_fieldtype is then set to the number of the
        // type that the field number resolves to.
        this.getModel().setValue("c_valueshow", null);
        this.getModel().setValue("c_value", null);
        String field = (String) this.getModel().getValue("c_field");
        if (StringUtils.isEmpty(field)) {
            return;
        }
        GlBizFieldType fieldType = GlBizFieldType.getTypeByNumber(field);
        this.getModel().setValue("c_fieldtype", fieldType.getNumber());
    }

    /**
     * 处理核算视图变更
     */
    private void calculateViewChanged() {
        // A new view clears the organisation members, since they were chosen within the old view,
        // and wipes ORG-typed condition values and mapping ids in every scheme. The mapping JSON
        // is then rewritten from the reloaded grid and the range entry refreshed.
        this.getModel().setValue("calculateorgmem", null);
        this.dealMapEntryDimMemMap(GlBizFieldType.ORG);
        this.storeDimMapSchemeJson();
        this.updateIntegrationRangeEntry(false);
    }

    /**
     * 处理核算模型变化，设置默认核算视图
     */
    private void calculateModelChanged() {
        // A new accounting system resets the view to that system's main view, or to empty when it
        // has none.
        Long viewId = this.getDefaultCalculateViewId();
        if (IDUtils.isNotEmptyLong(viewId)) {
            this.getModel().setValue("calculateview", viewId);
        } else {
            this.getModel().setValue("calculateview", null);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // With no selected card both grids are emptied. Otherwise the JSON of the clicked row, not
        // of the selected rows, is loaded.
        CardEntry cardEntry = this.getControl(MAP_SCHEME_ENTRY);
        int[] selectRows = cardEntry.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getModel().deleteEntryData(getDimMappingEntryKey());
            this.getModel().deleteEntryData(MAP_CONDITION_ENTRY);
            return;
        }
        int row = evt.getRow();
        String dimMapConditionJson = (String) this.getModel().getValue("dimmapconditionjson", row);
        String dimMemMapJson = (String) this.getModel().getValue("dimmemmapjson", row);
        this.loadCurDimMapScheme(dimMapConditionJson, dimMemMapJson);
    }

    /**
     * 加载当前维度映射方案
     *
     * @param dimMapConditionJson
     * @param dimMemMapJson
     */
    private void loadCurDimMapScheme(String dimMapConditionJson, String dimMemMapJson) {
        // 加载适用条件分录
        List<GLMapCondition> mapConditions = new ArrayList<>();
        // Empty JSON gives empty lists, so the grids are still cleared and the mapping grid falls
        // back to defaults.
        if (StringUtils.isNotEmpty(dimMapConditionJson)) {
            mapConditions = ObjectSerialUtil.parseObject(dimMapConditionJson,
                    new TypeReference<List<GLMapCondition>>() {
                    });
        }
        this.loadMapConditionEntry(mapConditions);
        // 加载映射关系分录
        List<DataIntegrationDimMap> dimMapList = new ArrayList<>();
        if (StringUtils.isNotEmpty(dimMemMapJson)) {
            dimMapList = ObjectSerialUtil.parseObject(dimMemMapJson,
                    new TypeReference<List<DataIntegrationDimMap>>() {
                    });
        }
        this.loadDimMappingEntry(dimMapList);
    }

    /**
     * 加载维度映射分录
     *
     * @param dimMapList
     */
    private void loadDimMappingEntry(List<DataIntegrationDimMap> dimMapList) {
        // The mapping grid is rebuilt with one row per dimension of the dataset; without a dataset
        // it stays empty.
        this.getModel().deleteEntryData("gldimmapentity");
        Long datasetId = this.getDatasetId();
        if (IDUtils.isEmptyLong(datasetId)) {
            return;
        }
        Map<String, DataIntegrationDimMap> dimToDataIntegrationDimMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(dimMapList)) {
            // Stored mappings are keyed by target dimension number; if two share a target, the
            // later one wins.
            dimMapList.forEach(e -> {
                DataIntegrationDimMap map = dimToDataIntegrationDimMap.put(e.getDimtarget(), e);
            });
        }
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSetIncludeBase(datasetId);
        Map<String, String> fieldToTitleMap = getOrCacheFieldToTitleMap(null);
        this.getModel().beginInit();
        // All rows are created in one batch inside init mode and filled through their row
        // entities.
        int[] index = this.getModel().batchCreateNewEntryRow("gldimmapentity", dimensions.size());
        int i = 0;
        boolean needSetDefault = false;
        Long[] rowViewIds = new Long[dimensions.size()];
        for (Dimension dimension : dimensions) {
            String dimNumber = dimension.getNumber();
            int row = index[i++];
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("gldimmapentity", row);
            rowEntity.set("gltardimname", dimension.getName());
            rowEntity.set("gltardimnumber", dimNumber);
            // For a stored mapping, the source title is looked up in the cached map and the member
            // mapping id restored. The view is the stored one when present, else the dataset's
            // view for the dimension. The fixed member is shown only if that member exists in the
            // cache.
            DataIntegrationDimMap dataIntegrationDimMap = dimToDataIntegrationDimMap.get(dimNumber);
            if (dataIntegrationDimMap != null) {
                rowEntity.set("glsrcfieldname", fieldToTitleMap.get(dataIntegrationDimMap.getDimsource()));
                rowEntity.set("glsrcfield", dataIntegrationDimMap.getDimsource());
                rowEntity.set("gldimmembmap_id", dataIntegrationDimMap.getDimmembmapid());
                Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(datasetId, dimNumber);
                if (IDUtils.isNotNull(dataIntegrationDimMap.getDimmembviewid())) {
                    viewId = dataIntegrationDimMap.getDimmembviewid();
                }
                Member member = modelCacheHelper.getMember(dimNumber, viewId, dataIntegrationDimMap.getDimmembnum());
                if (member != null) {
                    rowEntity.set("gldimmembnumshow", member.getName());
                    rowEntity.set("gldimmembnum", member.getNumber());
                    rowEntity.set("gldimmembviewid", viewId);
                    rowViewIds[row] = viewId;
                }
            } else {
                // A dimension with no stored mapping gets defaults: ACCOUNT as source for Account,
                // PERIOD for BudgetPeriod, and a default fixed member from the base class using
                // the dataset's view map.
                needSetDefault = true;
                // 设置默认源字段
                GlBizFieldType fieldType = getDimensionDefaultSourceField(dimension);
                if (fieldType != null) {
                    rowEntity.set("glsrcfieldname", fieldToTitleMap.get(fieldType.getNumber()));
                    rowEntity.set("glsrcfield", fieldType.getNumber());
                }
                // 设置目标点成员
                Member defaultPointDimMem = this.getDefaultPointTarDimMem(dimension, viewMap);
                if (defaultPointDimMem != null) {
                    rowEntity.set("gldimmembnumshow", defaultPointDimMem.getName());
                    rowEntity.set("gldimmembnum", defaultPointDimMem.getNumber());
                    rowEntity.set("gldimmembviewid", viewMap.getOrDefault(dimension.getNumber(), 0L));
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView("gldimmapentity");
        // After the refresh, each remembered view is set again through the model by row index, so
        // the view field gets its value through setValue and not only the raw Long put on the row
        // entity.
        for (int k = 0; k < rowViewIds.length; k++) {
            Long viewValue = rowViewIds[k];
            if (viewValue != null) {
                this.getModel().setValue("gldimmembviewid", viewValue, k);
            }
        }
        // Defaults were added that the scheme JSON does not yet hold, so it is stored and the
        // range rebuilt. When every dimension had a stored mapping, nothing is rewritten.
        if (needSetDefault) {
            // 新增了默认字段或者成员等，存储
            this.storeDimMapSchemeJson();
            this.updateIntegrationRangeEntry(false);
        }
    }

    /**
     * 加载维度映射条件分录
     *
     * @param mapConditions
     */
    private void loadMapConditionEntry(List<GLMapCondition> mapConditions) {
        // The condition grid is rebuilt from the list. A bracket count of 0 is shown as an empty
        // cell, and names use the same "[A, B]" form as the value picker.
        this.getModel().deleteEntryData(MAP_CONDITION_ENTRY);
        if (CollectionUtils.isNotEmpty(mapConditions)) {
            this.getModel().beginInit();
            int[] index = this.getModel().batchCreateNewEntryRow(MAP_CONDITION_ENTRY, mapConditions.size());
            int i = 0;
            for (GLMapCondition mapCondition : mapConditions) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(MAP_CONDITION_ENTRY, index[i++]);
                rowEntity.set("c_leftb", mapCondition.getLeftB() == 0 ? null : mapCondition.getLeftB());
                rowEntity.set("c_field", mapCondition.getField());
                if (mapCondition.getFieldType() != null) {
                    rowEntity.set("c_fieldtype", mapCondition.getFieldType().getNumber());
                }
                rowEntity.set("c_comparesign", mapCondition.getCompareSign().getVal());
                List<String> valueNames = mapCondition.getMemValueNames();
                rowEntity.set("c_valueshow", valueNames.isEmpty() ? null : Arrays.toString(valueNames.toArray()));
                List<SimpleObject> memValues = mapCondition.getMemValues();
                // The JSON value cell is null when the condition has no members, matching what
                // conditionValueChanged leaves after the text is cleared.
                rowEntity.set("c_value", CollectionUtils.isEmpty(memValues) ? null : SerializationUtils.toJsonString(memValues));
                rowEntity.set("c_rightb", mapCondition.getRightB() == 0 ? null : mapCondition.getRightB());
                rowEntity.set("c_logic", mapCondition.getConnectSign());
            }
            this.getModel().endInit();
        }
        this.getView().updateView(MAP_CONDITION_ENTRY);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Operations on the scheme entry are recognised by their entryId parameter. Other
        // addfilter operations need a selected scheme first.
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) args.getSource();
            String key = operate.getOperateKey();
            String entryId = (String) operate.getParameter().get("entryId");
            if (MAP_SCHEME_ENTRY.equals(entryId)) {
                this.mapSchemeBeforeDoOperation(args);
            } else if ("addfilter".equals(key)) {
                this.checkSelectMapScheme(args);
            }
        }
    }

    /**
     * 维度映射方案操作前处理
     *
     * @param args
     */
    private void mapSchemeBeforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // Add and copy share the same limit on the number of schemes.
        if ("addmapscheme".equals(key)) {
            beforeCopyOrAndMapScheme(args);
        } else if ("copymapscheme".equals(key)) {
            beforeCopyOrAndMapScheme(args);
        } else if ("delmapscheme".equals(key)) {
            beforeDelMapScheme(args);
        } else if ("mapschemeup".equals(key) || "mapschemedown".equals(key)) {
            beforeMoveMapScheme(args);
        }
    }

    /**
     * 移动逻辑之前，缓存选中的行
     *
     * @param args
     */
    private void beforeMoveMapScheme(BeforeDoOperationEventArgs args) {
        // The focused row is cached before the move so that afterDoOperation can reselect the
        // moved card one row up or down.
        CardEntry cardEntry = this.getControl(MAP_SCHEME_ENTRY);
        int focusRow = cardEntry.getEntryState().getFocusRow();
        this.getOrCacheOperationMapSchemeRow(focusRow);
    }

    @Override
    protected void beforeDoSave() {
        // Each check throws KDBizException on the first problem, which aborts the save; they run
        // in this order.
        super.beforeDoSave();
        this.checkSourceTargetFlexInfo();
        this.checkMapSchemeInfoBeforeSave();
        this.checkInterRangeInfo();
        this.checkDimView();
    }

    private void checkSourceTargetFlexInfo() {
    }

    /**
     * 保存前校验维度映射方案信息
     */
    private void checkMapSchemeInfoBeforeSave() {
        // Scheme titles must be non-empty and unique by exact text. E.g. two schemes both titled
        // "A" fail on the second.
        DynamicObjectCollection dimMapSchemes = this.getModel().getEntryEntity(MAP_SCHEME_ENTRY);
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Set<String> mapSchemeTitles = new HashSet<>(16);
        for (DynamicObject dimMapScheme : dimMapSchemes) {
            String conditionJson = dimMapScheme.getString("dimmapconditionjson");
            String dimMemMapJson = dimMapScheme.getString("dimmemmapjson");
            String mapSchemeTitle = dimMapScheme.getString("mapschemetitle");
            if (StringUtils.isEmpty(mapSchemeTitle)) {
                throw new KDBizException(ResManager.loadKDString("维度映射方案标题为空，请检查。",
                        "GLDataIntegrationPlugin_18", "epm-eb-formplugin"));
            }
            if (mapSchemeTitles.contains(mapSchemeTitle)) {
                throw new KDBizException(ResManager.loadKDString("维度映射方案标题存在重复，请检查。",
                        "GLDataIntegrationPlugin_19", "epm-eb-formplugin"));
            }
            mapSchemeTitles.add(mapSchemeTitle);
            if (StringUtils.isNotEmpty(conditionJson)) {
                List<GLMapCondition> mapConditions = ObjectSerialUtil.parseObject(conditionJson,
                        new TypeReference<List<GLMapCondition>>() {
                        });
                if (checkMapConditions(mapConditions)) {
                    throw new KDBizException(ResManager.loadResFormat("维度映射方案“%1”适用条件格式有误，请检查。",
                            "GLDataIntegrationPlugin_8", "epm-eb-formplugin", mapSchemeTitle));
                }
            }
            if (StringUtils.isNotEmpty(dimMemMapJson)) {
                List<DataIntegrationDimMap> dimMapList = ObjectSerialUtil.parseObject(dimMemMapJson,
                        new TypeReference<List<DataIntegrationDimMap>>() {
                        });
                // Mappings whose target dimension is no longer in the model cache are skipped.
                // Entity must have a source field, and Account must have a member mapping.
                for (DataIntegrationDimMap dataIntegrationDimMap : dimMapList) {
                    String dimNum = dataIntegrationDimMap.getDimtarget();
                    Dimension dimension = modelCacheHelper.getDimension(dimNum);
                    if (dimension == null) {
                        continue;
                    }
                    String dimSource = dataIntegrationDimMap.getDimsource();
                    String dimMemNum = dataIntegrationDimMap.getDimmembnum();
                    if ("Entity".equals(dimNum) && StringUtils.isEmpty(dimSource)) {
                        throw new KDBizException(ResManager.loadKDString("请配置目标维度-组织的源字段名称。",
                                "GLDataIntegrationPlugin_22", "epm-eb-formplugin"));
                    }
                    Long dimMemMapId = dataIntegrationDimMap.getDimmembmapid();
                    if ("Account".equals(dimNum) && IDUtils.isEmptyLong(dimMemMapId)) {
                        throw new KDBizException(ResManager.loadKDString("请配置总账科目表与预算科目的维度成员映射。",
                                "GLDataIntegrationPlugin_23", "epm-eb-formplugin"));
                    }
                    // A mapping counts as configured when its dimension is preset (except
                    // InternalCompany) or it has a source field or a fixed member. DataType,
                    // AuditTrail, Version, ChangeType and Metric must also have a fixed member.
                    // Member mapping ids of configured rows are collected per dimension, outside
                    // View.NoViewDimNums.
                    if ((dimension.isPreset() && !"InternalCompany".equals(dimNum))
                            || !StringUtils.isEmpty(dimSource)
                            || !StringUtils.isEmpty(dimMemNum)) {
                        if (("DataType".equals(dimNum)
                                || "AuditTrail".equals(dimNum)
                                || "Version".equals(dimNum)
                                || "ChangeType".equals(dimNum)
                                || "Metric".equals(dimNum))
                                && StringUtils.isEmpty(dimMemNum)) {
                            throw new KDBizException(ResManager.loadResFormat("请配置目标维度-%1的匹配关系。",
                                    "GLDataIntegrationPlugin_17", "epm-eb-formplugin", dimension.getName()));
                        }
                        if (!View.NoViewDimNums.contains(dimNum) && IDUtils.isNotEmptyLong(dimMemMapId)) {
                            dimToDimMappingIdMap.computeIfAbsent(dimNum, e -> new HashSet<>(16)).add(dimMemMapId);
                        }
                        continue;
                    }
                    // Reached only by a non-preset dimension (or InternalCompany) with neither
                    // source field nor fixed member.
                    throw new KDBizException(ResManager.loadResFormat("请配置目标维度-%1的匹配关系。",
                            "GLDataIntegrationPlugin_17", "epm-eb-formplugin", dimension.getName()));
                }
            }
        }
    }

    /**
     * 检查条件是否配置
     *
     * @param mapConditions
     * @return true 是有问题，false 无误
     */
    private boolean checkMapConditions(List<GLMapCondition> mapConditions) {
        // Returns true on the first problem. All brackets are collected in condition order, each
        // condition's left brackets before its right ones. A condition with no field fails, as
        // does in, not_in, equals or not_equals with no values. A null or empty list passes.
        if (CollectionUtils.isNotEmpty(mapConditions)) {
            // 使用顺序表格式存储括号
            List<Character> leftRightBracket = new ArrayList<>(0);
            for (GLMapCondition mapCondition : mapConditions) {
                int leftB = mapCondition.getLeftB();
                int rightB = mapCondition.getRightB();
                for (int i = 0; i < leftB; i++) {
                    // 左前括号
                    leftRightBracket.add('(');
                }
                for (int i = 0; i < rightB; i++) {
                    leftRightBracket.add(')');
                }
                CompareSign compareSign = mapCondition.getCompareSign();
                String field = mapCondition.getField();
                List<SimpleObject> values = mapCondition.getMemValues();
                if (StringUtils.isEmpty(field)) {
                    return true;
                }
                if (compareSign == CompareSign.in || compareSign == CompareSign.not_in
                        || compareSign == CompareSign.equals || compareSign == CompareSign.not_equals) {
                    if (CollectionUtils.isEmpty(values)) {
                        return true;
                    }
                }
            }
            // Brackets are checked after every condition passes. E.g. leftB 2 on the first
            // condition and rightB 1 on the second give "((" then ")", leaving one open, so the
            // result is true.
            return checkLeftRightBracket(leftRightBracket);
        }
        return false;
    }

    /**
     * 校验左右括号匹配情况，true表示存在问题
     *
     * @param leftRightBracket
     * @return
     */
    private boolean checkLeftRightBracket(List<Character> leftRightBracket) {
        //定义栈对象
        Stack<Character> stack = new Stack<>();
        //遍历每个括号
        for (char ch : leftRightBracket) {
            // Each '(' pushes the ')' that must close it. A ')' with nothing open fails at once;
            // e.g. ")(" fails on its first character, while "(())" ends with an empty stack and
            // passes.
            if (ch == '(') {
                //左前括号入栈(后面就得有个对应的右括号)
                stack.push(')');
            } else {
                if (stack.isEmpty()) {
                    return true;
                }
                if (ch != stack.pop()) {
                    return true;
                } else {
                    continue;
                }
            }
        }
        //遍历以后，如果栈不空，表示有左括号没有匹配
        return !stack.isEmpty();
    }

    /**
     * 校验是否选择维度映射方案
     *
     * @param args
     */
    private void checkSelectMapScheme(BeforeDoOperationEventArgs args) {
        // Adding a condition row without a selected scheme is cancelled with a tip.
        CardEntry cardEntry = this.getControl(MAP_SCHEME_ENTRY);
        int[] selectRows = cardEntry.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度映射方案。",
                    "GLDataIntegrationPlugin_9", "epm-eb-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 删除维度映射方案校验
     *
     * @param args
     */
    private void beforeDelMapScheme(BeforeDoOperationEventArgs args) {
        // The built-in delete is always cancelled. Deletion happens only after the user confirms,
        // in doDelMapScheme, and is refused outright when one scheme or none is left.
        args.setCancel(true);
        int rowCount = this.getModel().getEntryRowCount(MAP_SCHEME_ENTRY);
        if (rowCount <= 1) {
            this.getView().showTipNotification(ResManager.loadKDString("至少保留一个维度映射方案。",
                    "GLDataIntegrationPlugin_10", "epm-eb-formplugin"));
        } else {
            this.getView().showConfirm(ResManager.loadKDString("是否确认删除选中的维度映射方案？",
                            "GLDataIntegrationPlugin_11", "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("delMapScheme", this));
        }
    }

    /**
     * 新增或者复制维度映射方案校验
     *
     * @param args
     */
    private void beforeCopyOrAndMapScheme(BeforeDoOperationEventArgs args) {
        // Add and copy are cancelled once four or more schemes exist, so the entry holds at most
        // four through these operations.
        int rowCount = this.getModel().getEntryRowCount(MAP_SCHEME_ENTRY);
        if (rowCount >= 4) {
            this.getView().showTipNotification(ResManager.loadKDString("超过方案最大数量。",
                    "GLDataIntegrationPlugin_12", "epm-eb-formplugin"));
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Only the delMapScheme confirmation with a Yes result deletes; any other answer leaves
        // the schemes as they are.
        if ("delMapScheme".equals(callBackId) && result == MessageBoxResult.Yes) {
            this.doDelMapScheme();
        }
    }

    /**
     * 删除维度影射方案
     */
    private void doDelMapScheme() {
        // The focused card is deleted, then the same follow-up as after a delete operation runs:
        // levels are renumbered, the range is updated and the last card is selected.
        CardEntry cardEntry = this.getControl(MAP_SCHEME_ENTRY);
        int focusRow = cardEntry.getEntryState().getFocusRow();
        this.getModel().deleteEntryRow(MAP_SCHEME_ENTRY, focusRow);
        this.mapSchemeAfterDoOperation("delmapscheme");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Follow-up work is routed by the entryId parameter of the operation, to the scheme entry
        // or the condition grid.
        super.afterDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) args.getSource();
            String key = operate.getOperateKey();
            String entryId = (String) operate.getParameter().get("entryId");
            if (MAP_SCHEME_ENTRY.equals(entryId)) {
                this.mapSchemeAfterDoOperation(key);
            } else if (MAP_CONDITION_ENTRY.equals(entryId)) {
                this.mapConditionAfterDoOperation(key);
            }
        }
    }

    /**
     * 适用条件分录操作后逻辑
     *
     * @param key
     */
    private void mapConditionAfterDoOperation(String key) {
        // A new condition row gets "in" as its sign. Every condition-grid operation then rewrites
        // the scheme's condition JSON.
        if ("addfilter".equals(key)) {
            this.getModel().beginInit();
            this.getModel().setValue("c_comparesign", CompareSign.in.getVal());
            this.getModel().endInit();
            this.getView().updateView("mapcondition_entry");
        }
        this.storeConditionFilterJson();
    }

    /**
     * 维度映射方案操作后处理
     *
     * @param key
     */
    private void mapSchemeAfterDoOperation(String key) {
        // Levels are renumbered from the entry sequence first.
        this.updateMapSchemeLevel();
        CardEntry cardEntry = this.getControl(MAP_SCHEME_ENTRY);
        // After add or copy the new scheme is taken to be the last row; it gets a default title
        // and its card is selected. E.g. adding a third scheme formats the new title with 3.
        if ("addmapscheme".equals(key) || "copymapscheme".equals(key)) {
            this.updateIntegrationRangeEntry(false);
            int rowCount = this.getModel().getEntryRowCount(MAP_SCHEME_ENTRY);
            boolean isNew = "addmapscheme".equals(key);
            String value = (String) this.getModel().getValue("mapschemetitle", rowCount - 1);
            String title = getNewSchemeTitle(isNew, rowCount, value);
            this.getModel().setValue("mapschemetitle", title, rowCount - 1);
            this.getView().updateView(MAP_SCHEME_ENTRY);
            cardEntry.selectCard(rowCount - 1);
        } else if ("delmapscheme".equals(key)) {
            // 删除维度映射方案后更新集成范围
            this.updateIntegrationRangeEntry(false);
            int rowCount = this.getModel().getEntryRowCount(MAP_SCHEME_ENTRY);
            cardEntry.selectCard(rowCount - 1);
        } else if ("mapschemeup".equals(key)) {
            int mapSchemeRow = this.getOrCacheOperationMapSchemeRow(-1);
            cardEntry.selectCard(mapSchemeRow - 1);
        } else if ("mapschemedown".equals(key)) {
            int mapSchemeRow = this.getOrCacheOperationMapSchemeRow(-1);
            cardEntry.selectCard(mapSchemeRow + 1);
        }
    }

    /**
     * 新增或者复制后的默认方案标题
     *
     * @param isNew
     * @param rowCount
     * @param value
     * @return
     */
    private String getNewSchemeTitle(boolean isNew, int rowCount, String value) {
        // A new scheme's title is formatted with the row count. A copy appends "copy" to the
        // source title, cut to 46 characters first, so a 60-character title keeps 46 and becomes
        // 50 long.
        if (isNew) {
            return ResManager.loadResFormat("总账集成方案%1", "GLDataIntegrationPlugin_13", "epm-eb-formplugin", rowCount);
        }
        if (value != null && value.length() > 46) {
            return value.substring(0, 46) + "copy";
        }
        return value + "copy";
    }

    /**
     * 按分录序号更新方案级次
     */
    private void updateMapSchemeLevel() {
        // Each scheme's level is set to its sequence number, so the order of the cards decides the
        // levels.
        this.getModel().beginInit();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MAP_SCHEME_ENTRY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                object.set("mapschemelevel", object.getInt("seq"));
            }
        }
        this.getModel().endInit();
        this.getView().updateView(MAP_SCHEME_ENTRY);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only two base-data fields get extra filtering before their picker opens.
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        if ("calculateview".equals(name)) {
            this.calculateViewBeforeF7(event);
        } else if ("calculateorgmem".equals(name)) {
            this.calculateOrgBeforeF7(event);
        }
    }

    /**
     * 核算组织模型过滤
     *
     * @param event
     */
    private void calculateOrgBeforeF7(BeforeF7SelectEvent event) {
        // The organisation picker needs a view; without one it is cancelled with a tip, otherwise
        // the view is passed to the list through the query service.
        Long calViewId = this.getCalViewId();
        if (IDUtils.isEmptyLong(calViewId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算视图。",
                    "GLDataIntegrationPlugin_2", "epm-eb-formplugin"));
            event.setCancel(true);
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        DataIntegrationQueryService.getInstance().setViewNumberParamBeforeSelCalOrg(showParameter, calViewId);
    }

    @Override
    protected QFilter getDimMappingFilter() {
        // Builds the filter for the member-mapping picker of the focused mapping row. A missing
        // dataset returns null silently. A missing source field, a missing view for ORG, or a
        // missing source object id shows a tip and returns null.
        long datasetId = this.getDatasetId();
        if (IDUtils.isEmptyLong(datasetId)) {
            return null;
        }
        String glSrcField = (String) this.getModel().getValue("glsrcfield");
        if (StringUtils.isEmpty(glSrcField)) {
            this.getView().showTipNotification(ResManager.loadResFormat("请选择源字段名称。"
                    , "GLDataIntegrationPlugin_14", "epm-eb-formplugin"));
            return null;
        }
        GlBizFieldType fieldType = GlBizFieldType.getTypeByNumber(glSrcField);
        Long calViewId = null;
        if (fieldType == GlBizFieldType.ORG) {
            // 总账组织
            calViewId = getCalViewId();
            if (IDUtils.isEmptyLong(calViewId)) {
                this.getView().showTipNotification(ResManager.loadResFormat("请先选择核算视图。",
                        "GLDataIntegrationPlugin_2", "epm-eb-formplugin"));
                return null;
            }
        }
        Long glObjId = this.getGlObjId(fieldType);
        if (IDUtils.isEmptyLong(glObjId)) {
            this.getView().showTipNotification(ResManager.loadResFormat("请选择%1。",
                    "GLDataIntegrationPlugin_15", "epm-eb-formplugin", GlBizFieldType.getEntityTextByType(fieldType)));
            return null;
        }
        // The filter is built from the source type and object id, the view, the model, the
        // dataset, the target dimension id and the views of that dimension's view group.
        Long modelId = this.getModelId();
        IModelCacheHelper iModelCacheHelper = this.getIModelCacheHelper();
        String dimNumber = (String) this.getModel().getValue("gltardimnumber");
        List<Long> viewId = iModelCacheHelper
                .getViewGroupViewsByDataSetAndDimNumber(datasetId, dimNumber);
        Long dimensionId = iModelCacheHelper.getDimension(dimNumber).getId();
        return EASDataIntegrationUtil.getGlDimMemberMapFilter(DataIntegrationType.INPUT,
                fieldType, glObjId, calViewId, modelId, datasetId, dimensionId, viewId);
    }

    /**
     * 获取总账实体id
     *
     * @param fieldType
     * @return
     */
    private Long getGlObjId(GlBizFieldType fieldType) {
        // Resolves the id of the source object each field type maps from. DIMENSION uses the
        // calculation dimension of the row's source field, ORG the accounting system, ACCOUNT the
        // account table and PERIOD the period type; any other type gives 0L.
        Long glObjId = 0L;
        if (fieldType == GlBizFieldType.DIMENSION) {
            // 总账维度
            glObjId = this.getCalDimensionId();
        } else if (fieldType == GlBizFieldType.ORG) {
            // 总账组织
            glObjId = this.getCalModelId();
        } else if (fieldType == GlBizFieldType.ACCOUNT) {
            // 总账科目
            glObjId = this.getAccountTableId();
        } else if (fieldType == GlBizFieldType.PERIOD) {
            // 总账期间
            glObjId = this.getAccountPeriodTypeId();
        }
        return glObjId;
    }

    /**
     * 获取总账维度的id
     *
     * @return
     */
    private Long getCalDimensionId() {
        // The calculation dimension is found by the number stored as the row's source field; 0L
        // when no row matches.
        String glSrcField = (String) this.getModel().getValue("glsrcfield");
        DynamicObject object = QueryServiceHelper.queryOne(GlBizFieldType.DIMENSION.getFieldFormKey(), "id",
                new QFilter("number", "=", glSrcField).toArray());
        if (object != null) {
            return object.getLong("id");
        }
        return 0L;
    }

    /**
     * 限制核算视图过滤
     *
     * @param event
     */
    private void calculateViewBeforeF7(BeforeF7SelectEvent event) {
        // The view picker needs an accounting system; without one this throws instead of showing a
        // tip.
        DynamicObject calculateModel = (DynamicObject) this.getModel().getValue("calculatemodel");
        if (calculateModel == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择核算体系。",
                    "GLDataIntegrationPlugin_16", "epm-eb-formplugin"));
        }
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // The control's existing filters, or a new list, get a filter on the chosen accounting
        // system. The picker opens as bos_listf7.
        List<QFilter> qFilters = ((BasedataEdit) this.getControl("calculateview")).getQFilters();
        if (qFilters == null) {
            qFilters = new ArrayList<>(16);
        }
        qFilters.add(new QFilter("accountingsys", "=", calculateModel.getLong("id")));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        showParameter.setFormId("bos_listf7");
    }

    private Map<String, String> getOrCacheFieldToTitleMap(Map<String, String> fieldToTitleMap) {
        // Dual-purpose helper. A null argument reads the map from the page cache, or returns an
        // empty map when nothing is cached. A non-null argument writes it as Base64 and returns an
        // empty map, so readers must pass null.
        if (fieldToTitleMap == null) {
            String fieldToTitleMapCache = this.getPageCache().get("fieldToTitleMapCache");
            if (StringUtils.isNotEmpty(fieldToTitleMapCache)) {
                return SerializationUtils.deSerializeFromBase64(fieldToTitleMapCache);
            }
            return new HashMap<>(0);
        } else {
            this.getPageCache().put("fieldToTitleMapCache", SerializationUtils.serializeToBase64(fieldToTitleMap));
            return new HashMap<>(0);
        }
    }

    /**
     * 获取维度映射方案中未指定目标成员的维度
     *
     * @return java.util.Set<java.lang.String>
     */
    @Override
    protected Set<String> getDimMapNoSetMembersDimNums() {
        // Gathers, across every scheme, the target dimensions that have no fixed member. A
        // dimension lacking one in any single scheme is included.
        Set<String> numbers = new HashSet<>(16);
        DynamicObjectCollection schemeEntry = this.getModel().getEntryEntity(MAP_SCHEME_ENTRY);
        if (CollectionUtils.isNotEmpty(schemeEntry)) {
            for (DynamicObject object : schemeEntry) {
                String dimMemMapJson = object.getString("dimmemmapjson");
                if (StringUtils.isEmpty(dimMemMapJson)) {
                    continue;
                }
                List<DataIntegrationDimMap> dataIntegrationDimMaps = ObjectSerialUtil.parseObject(dimMemMapJson,
                        new TypeReference<List<DataIntegrationDimMap>>() {
                        });
                for (DataIntegrationDimMap dataIntegrationDimMap : dataIntegrationDimMaps) {
                    String dimTarget = dataIntegrationDimMap.getDimtarget();
                    String dimMember = dataIntegrationDimMap.getDimmembnum();
                    if (StringUtils.isNotEmpty(dimTarget) && StringUtils.isEmpty(dimMember)) {
                        numbers.add(dimTarget);
                    }
                }
            }
        }
        return numbers;
    }


    /**
     * A row of 0 or more is written to the page cache and 0 returned. A negative row reads the
     * cached value, or 0 when nothing is cached. E.g. caching 2 before a move up lets the
     * follow-up select row 1.
     */
    private int getOrCacheOperationMapSchemeRow(int row) {
        if (row >= 0) {
            this.getPageCache().put("OperationMapSchemeRow", String.valueOf(row));
        } else {
            String operationMapSchemeRow = this.getPageCache().get("OperationMapSchemeRow");
            if (StringUtils.isNotEmpty(operationMapSchemeRow)) {
                return Integer.parseInt(operationMapSchemeRow);
            }
        }
        return 0;
    }


    /**
     * 源字段是否支持编辑
     *
     * @param dimension
     * @return
     */
    private boolean isEnableSetSourceField(Dimension dimension) {
        // Among preset dimensions other than Project, only Entity and InternalCompany allow a
        // source field; Project and every non-preset dimension allow it.
        String dimensionNumber = dimension.getNumber();
        if (dimension.isPreset() && !SysDimensionEnum.Project.getNumber().equals(dimensionNumber)) {
            return SysDimensionEnum.Entity.getNumber().equals(dimensionNumber) ||
                    SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber);
        }
        return true;
    }

    /**
     * 维度成员映射是否支持编辑
     *
     * @param dimension
     * @return
     */
    private boolean isEnableSetDimMemMapping(Dimension dimension) {
        // Among preset dimensions other than Project, only Entity, BudgetPeriod, InternalCompany
        // and Account allow member mapping; a null dimension never does.
        if (dimension == null) {
            return false;
        }
        String dimensionNumber = dimension.getNumber();
        if (dimension.isPreset() && !SysDimensionEnum.Project.getNumber().equals(dimensionNumber)) {
            return SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)
                    || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumber)
                    || SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)
                    || SysDimensionEnum.Account.getNumber().equals(dimensionNumber);
        }
        return true;
    }

    /**
     * 获取维度默认的源字段
     *
     * @param dimension
     * @return
     */
    private GlBizFieldType getDimensionDefaultSourceField(Dimension dimension) {
        // Only Account and BudgetPeriod have a default source field, ACCOUNT and PERIOD; every
        // other dimension gets null and no default.
        String dimensionNumber = dimension.getNumber();
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            // 科目
            return GlBizFieldType.ACCOUNT;
        } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumber)) {
            // 期间
            return GlBizFieldType.PERIOD;
        }
        return null;
    }


    /**
     * Returns 0L rather than null when the field is empty, as do the three getters that follow, so
     * callers test results with IDUtils.
     */
    private Long getCalViewId() {
        DynamicObject value = (DynamicObject) this.getModel().getValue("calculateview");
        if (value != null) {
            return value.getLong("id");
        }
        return 0L;
    }

    private Long getCalModelId() {
        DynamicObject value = (DynamicObject) this.getModel().getValue("calculatemodel");
        if (value != null) {
            return value.getLong("id");
        }
        return 0L;
    }

    private Long getAccountTableId() {
        DynamicObject value = (DynamicObject) this.getModel().getValue("accounttable");
        if (value != null) {
            return value.getLong("id");
        }
        return 0L;
    }

    private Long getAccountPeriodTypeId() {
        DynamicObject value = (DynamicObject) this.getModel().getValue("calculateperiodtype");
        if (value != null) {
            return value.getLong("id");
        }
        return 0L;
    }


    /**
     * Field and entry keys of this form, handed to the shared logic of the base class.
     */
    @Override
    String getTarDimNumberFieldKey() {
        return "gltardimnumber";
    }

    @Override
    String getDimMappingFieldKey() {
        return "gldimmembmap";
    }

    @Override
    String getPointTarMemFieldKey() {
        return "gldimmembnum";
    }

    @Override
    String getPointTarMemShowFieldKey() {
        return "gldimmembnumshow";
    }

    @Override
    String getDimMappingEntryKey() {
        return "gldimmapentity";
    }

    @Override
    Long getDimMappingEntryView(String dimnumber) {
        // The first scheme, in entry order, whose mapping for the dimension has a member mapping
        // id decides the view, through the query service; 0L when none does.
        DynamicObjectCollection dimMapSchemes = this.getModel().getEntryEntity(MAP_SCHEME_ENTRY);
        for (DynamicObject dimMapScheme : dimMapSchemes) {
            String dimMemMapJson = dimMapScheme.getString("dimmemmapjson");
            if (StringUtils.isNotEmpty(dimMemMapJson)) {
                List<DataIntegrationDimMap> dimMapList = ObjectSerialUtil.parseObject(dimMemMapJson,
                        new TypeReference<List<DataIntegrationDimMap>>() {
                        });
                Optional<DataIntegrationDimMap> first = dimMapList.stream()
                        .filter(x -> dimnumber.equals(x.getDimtarget())).findFirst();
                if (first.isPresent() && IDUtils.isNotEmptyLong(first.get().getDimmembmapid())) {
                    return DataIntegrationQueryService.getInstance().getDimMappingViewId(first.get().getDimmembmapid());
                }
            }
        }
        return 0L;
    }

    @Override
    Long getpointTarEntryView(String dimnumber) {
        // Reads the view id of the mapping grid row whose target is the dimension; the grid holds
        // only the scheme being edited. Returns 0L when the grid is empty or no row matches.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(getDimMappingEntryKey());
        if (CollectionUtils.isEmpty(entryEntity)) {
            return 0L;
        }
        Optional<DynamicObject> bcmdimtarnumber = entryEntity.stream()
                .filter(x -> dimnumber.equals(x.getString("gltardimnumber"))).findFirst();
        if (bcmdimtarnumber.isPresent()) {
            DynamicObject dynamicObject = bcmdimtarnumber.get();
            return dynamicObject.getLong("gldimmembviewid.id");
        }
        return 0L;
    }
}
