/*
 * Builds the dynamic parts of a form: it registers non-persisted runtime properties on an
 * EntityType, assembles layout metadata (flex panels and editable entries holding field aps), and
 * creates runtime text and base-data controls bound to a model and view. It pushes control
 * metadata to the client and opens member F7 pickers, either a custom range picker or the new F7.
 * Both pickers are preloaded from a JSON list of already selected items. It also keeps a
 * dimension-number-to-view-id map as a JSON string in the page cache under "dimension_view", which
 * the view lookups read back.
 */
package kd.epm.eb.formplugin.qinganalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;

public class QingAnalysisDSControlHelper {
    /**
     * 更新控件元数据
     *
     * @param key  控件Key
     * @param ctl  控件元数据
     * @param view 表单视图
     */
    static void updateControlMetadata(IFormView view, String key, Map<String, Object> ctl) {
        // Packs the client action arguments as a two-element list of the control key followed by
        // the control metadata map.
        List<Object> paras = new ArrayList<>(2);
        paras.add(key);
        // Mutates the caller's map so the sent metadata carries an "items" entry; per the Map
        // contract a missing key or a null value is replaced by an empty array, and any other
        // existing value is kept.
        ctl.computeIfAbsent("items", k -> new Object[0]);
        paras.add(ctl);
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        clientViewProxy.addAction("updateControlMetadata", paras);
    }

    /**
     * 注册基础资料属性
     *
     * @param entityType    实体对象
     * @param fieldKey      属性key
     * @param baseDataEntity 基础资料实体
     */
    static void registerComplexProp(EntityType entityType, String fieldKey, String baseDataEntity) {
        // Adds a base-data property plus a companion long property named fieldKey + "_id" (for
        // "org" that is "org_id") to hold the referenced id.
        BasedataProp basedataProp = new BasedataProp();
        basedataProp.setName(fieldKey);
        basedataProp.setBaseEntityId(baseDataEntity);
        // The complex type is the data entity type loaded from the metadata cache by the base-data
        // entity number.
        basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(baseDataEntity));
        LongProp idProp = new LongProp();
        idProp.setName(fieldKey + "_id");
        idProp.setDbIgnore(true);
        // Linking the id property both by object and by name ties the base-data value to the "_id"
        // column; both properties are then added to the entity type.
        basedataProp.setRefIdProp(idProp);
        basedataProp.setRefIdPropName(idProp.getName());
        entityType.addProperty(basedataProp);
        entityType.addProperty(idProp);
    }

    /**
     * 注册普通资料属性和id属性,名称和id
     *
     * @param entityType 实体对象
     * @param fieldKey   属性key
     */
    static void registerSimplePropWithId(EntityType entityType, String fieldKey) {
        // Registers a display text property and a separate "_id" long property, both excluded from
        // the database and not linked to each other, so the caller keeps them in step.
        TextProp textProp = new TextProp();
        textProp.setName(fieldKey);
        textProp.setDbIgnore(true);
        entityType.addProperty(textProp);
        LongProp idProp = new LongProp();
        idProp.setName(fieldKey + "_id");
        idProp.setDbIgnore(true);
        entityType.addProperty(idProp);
    }

    /**
     * 注册简单属性
     *
     * @param entityType 实体对象
     * @param fieldKey   属性Key
     */
    static void registerSimpleProp(EntityType entityType, String fieldKey) {
        TextProp textProp = new TextProp();
        textProp.setName(fieldKey);
        textProp.setDbIgnore(true);
        entityType.addProperty(textProp);
    }

    /**
     * 创建文本控件
     */
    static TextEdit createTextCtl(String key, IDataModel dataModel, IFormView view) {
        // An empty entry key makes this a header-level control, because createEntryTextCtl sets
        // the entry key only for non-empty values.
        return createEntryTextCtl(key, "", dataModel, view);
    }

    /**
     * 获取分录的文本控件
     */
    static TextEdit createEntryTextCtl(String key, String entryKey, IDataModel dataModel, IFormView view) {
        TextEdit edit = new TextEdit();
        edit.setKey(key);
        edit.setView(view);
        edit.setModel(dataModel);
        // The entry key is set only when one is given, so the same builder serves header fields
        // and entry columns.
        if (StringUtils.isNotEmpty(entryKey)) {
            edit.setEntryKey(entryKey);
        }
        return edit;
    }

    /**
     * 获取基础资料控件
     */
    static BasedataEdit createBaseDataCtl(String key, IDataModel dataModel, IFormView view) {
        // Delegates with an empty entry key, giving a base-data control that is not bound to any
        // entry.
        return createEntryBaseDataCtl(key, "", dataModel, view);
    }

    /**
     * 获取可编辑表格基础资料控件
     */
    static BasedataEdit createEntryBaseDataCtl(String key, String entryKey, IDataModel dataModel, IFormView view) {
        BasedataEdit edit = new BasedataEdit();
        edit.setKey(key);
        edit.setModel(dataModel);
        edit.setView(view);
        if (StringUtils.isNotEmpty(entryKey)) {
            edit.setEntryKey(entryKey);
        }
        return edit;
    }

    /**
     * 创建 FlexPanelAp 用于管理FieldAp
     */
    static FlexPanelAp createFlexPanel(String key) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        return flexPanelAp;
    }

    /**
     * 创建 EntryAp 即可编辑表格
     */
    static EntryAp createEntry(String key) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(key);
        return entryAp;
    }

    /**
     * 可编辑表格字段
     */
    static FieldAp createEntryTextFieldAp(EntryAp entryAp, String fieldKey, String name, boolean selectEdit) {
        // Builds a required text column with id and key both set to fieldKey, a fixed 150px width
        // and a 50-character limit, and appends it to the entry's items.
        EntryFieldAp textFieldAp = new EntryFieldAp();
        textFieldAp.setId(fieldKey);
        textFieldAp.setKey(fieldKey);
        textFieldAp.setName(new LocaleString(name));
        textFieldAp.setFireUpdEvt(true);
        textFieldAp.setWidth(new LocaleString("150px"));
        TextField textField = new TextField();
        textField.setId(fieldKey);
        textField.setKey(fieldKey);
        textField.setMustInput(true);
        textField.setMaxLength(50);
        // Edit style 1 is applied only when selectEdit is true; otherwise the text field keeps its
        // default edit style.
        if (selectEdit) {
            textField.setEditStyle(1);
        }
        textFieldAp.setField(textField);
        entryAp.getItems().add(textFieldAp);

        return textFieldAp;
    }

    /**
     * 创建文本字段
     */
    static FieldAp createTextFieldAp(FlexPanelAp flexPanelAp, String fieldKey, String name, boolean isLock, boolean selectEdit) {
        // Unlike the entry version, this sets no id on the ap or field, and its size, margins and
        // lock come from setFieldStyle before it is appended to the panel.
        FieldAp fieldAp = new FieldAp();
        fieldAp.setName(new LocaleString(name));
        fieldAp.setQuickAddNew(false);
        fieldAp.setKey(fieldKey);
        fieldAp.setShowTitle(true);
        TextField textField = new TextField();
        if (selectEdit) {
            textField.setEditStyle(1);
        }
        fieldAp.setField(textField);
        setFieldStyle(fieldAp, isLock);
        flexPanelAp.getItems().add(fieldAp);
        return fieldAp;
    }

    /**
     * 创建基础资料字段
     */
    static FieldAp createBaseDataFieldAp(FlexPanelAp flexPanelAp, String fieldKey, String name, String baseDataEntity) {
        // Base-data fields on the panel are never locked, because isLock is passed as false, so
        // they always get the 260px width.
        FieldAp fieldAp = new FieldAp();
        fieldAp.setName(new LocaleString(name));
        fieldAp.setQuickAddNew(false);
        fieldAp.setKey(fieldKey);
        fieldAp.setShowTitle(true);
        BasedataField baseData = new BasedataField();
        baseData.setViewDetail(false);
        baseData.setBaseEntityId(baseDataEntity);
        fieldAp.setField(baseData);
        setFieldStyle(fieldAp, false);
        flexPanelAp.getItems().add(fieldAp);
        return fieldAp;
    }

    /**
     *  获取可编辑表格基础资料
     */
    static EntryFieldAp createEntryBaseDataFieldAp(EntryAp entryAp, String fieldKey, String name) {
        // Builds a required, single-select base-data column that fires update events; only id, key
        // and name come from the caller.
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(fieldKey);
        fieldAp.setKey(fieldKey);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setQuickAddNew(false);
        fieldAp.setFireUpdEvt(true);
        fieldAp.setF7MultipleSelect(false);
        BasedataField baseData = new BasedataField();
        baseData.setViewDetail(false);
        baseData.setMustInput(true);
        fieldAp.setField(baseData);
        entryAp.getItems().add(fieldAp);
        return fieldAp;
    }

    /**
     * Shared styling for panel fields: 40px high, centred text, 14px horizontal padding, 10px
     * horizontal and 2px vertical margin, and update events enabled.
     */
    private static void setFieldStyle(FieldAp fieldAp, boolean isLock) {
        fieldAp.setWidth(new LocaleString("260px"));
        if (isLock) {
            // A locked field is read-only in the new, edit and view states and is narrowed from
            // 260px to 120px; the width set here overrides the earlier one.
            fieldAp.setLock("new,edit,view");
            fieldAp.setWidth(new LocaleString("120px"));
        }
        fieldAp.setFieldTextAlign("center");
        fieldAp.setHeight(new LocaleString("40px"));
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        padding.setRight("14px");
        padding.setLeft("14px");
        //控制位置
        margin.setLeft("10px");
        margin.setRight("10px");
        margin.setTop("2px");
        margin.setBottom("2px");
        style.setMargin(margin);
        style.setPadding(padding);
        fieldAp.setStyle(style);
        fieldAp.setFireUpdEvt(true);
    }

    /**
     * Appends one item to a comma-joined display string, and every call leaves a trailing comma
     * for the caller to trim. With range ONLY, "A" gives "A,". Any other range gives the name, the
     * localized connector text and the range's name, then a comma.
     */
    public static void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "BgTemplatePartitionSettingPlugin_9", "epm-eb-formplugin"))
                    .append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }

    public static void openCustomF7Range(Long modelId, Long dataSetId, Long bizModelId, String dimNumber, long viewId,
                                         String callback, List<QFilter> qFilters, String selectItemStr,
                                         IFormView formView, IFormPlugin formPlugin){
        // The close callback routes the picker's result to formPlugin under the given callback
        // key; view switching and permission checks are on, and the budget-period root cannot be
        // picked.
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(new CloseCallBack(formPlugin, callback));
        param.setEnableView(true);
        param.setNeedPermCheck(true);
        param.setSign(dimNumber);
        param.setIsNeedVar("isNeedVar");
        param.setBizModelId(bizModelId);
        param.setDatasetId(dataSetId);
        param.setCanSelectBudgetPeriodRoot(false);
        if (StringUtils.isNotEmpty(selectItemStr)) {
            // The selected items arrive as a JSON array of TextEditSelectItem, and each becomes a
            // MemberCondition carrying number and scope.
            List<TextEditSelectItem> selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
            List<MemberCondition> conList = selectItemList.stream().map(s -> {
                MemberCondition memberCondition = new MemberCondition();
                // The id is copied only when it is non-empty and not the text "null" or "0"; for
                // example an item with id "0" and number "A01" yields a condition with number and
                // range only.
                if (StringUtils.isNotEmpty(s.getId()) && !"null".equalsIgnoreCase(s.getId()) && !"0".equalsIgnoreCase(s.getId())) {
                    memberCondition.setId(s.getId());
                }
                memberCondition.setNumber(s.getNumber());
                memberCondition.setRange(s.getScope());
                return memberCondition;
            }).collect(Collectors.toList());
            param.setCon_list(conList);
        }
        // Opening the range picker is delegated with the model, dimension and view, and the
        // prepared parameters carry the preselection.
        CustomF7utils.openCustomF7Range(modelId, dimNumber, viewId, formView, param);
    }

    public static void openNewF7(Long modelId, Long dataSetId, Long bizModelId, String dimNumber, long viewId,
                                 String callback, List<QFilter> qFilters, String selectItemStr,
                                 IFormView formView, IFormPlugin formPlugin) {
        // Builds a single-select member F7 for the dimension resolved from modelId and dimNumber,
        // then adds the business model, dataset, view and the caller's filters.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(bizModelId);
        f7Param.setDatasetId(dataSetId);
        f7Param.setViewId(viewId);
        f7Param.addCustomFilter(qFilters);
        f7Param.setEnableView(true);
        f7Param.setReturnAllData(true);
        f7Param.setShowVariable(true);
        f7Param.setCanSelectBudgetPeriodRoot(false);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        if (StringUtils.isNotEmpty(selectItemStr)) {
            List<TextEditSelectItem> selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
            // Preselection turns each item into a member id: a usable id string is converted
            // directly, while an empty id or one of "null" or "0" is looked up by number in this
            // dimension and view through the model cache.
            Set<Long> ids = selectItemList.stream().map(p -> {
                if (StringUtils.isNotEmpty(p.getId()) && !"null".equalsIgnoreCase(p.getId()) && !"0".equalsIgnoreCase(p.getId())) {
                    return IDUtils.toLong(p.getId());
                } else {
                    Member member = modelCache.getMember(dimNumber, Long.valueOf(viewId), p.getNumber());
                    return member == null ? null : member.getId();
                }
            }).filter(Objects::nonNull).collect(Collectors.toSet());
            f7Param.setSelectIds(ids);
        }
        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, callback);
        NewF7Utils.openF7(formView, f7Param, closeCallBack);
    }

    /**
     * 更新视图
     * @param dimNumber 维度编码
     * @param viewId    视图id
     * @param formView  表单视图
     */
    public static void updateDimensionView(String dimNumber, Long viewId, IFormView formView) {
        // The page cache stores a JSON object from dimension number to view id, and this merges
        // one entry into it. For example {"Entity":1} plus ("Account", 5) becomes
        // {"Entity":1,"Account":5}.
        String dimViewStr = (String) formView.getPageCache().get("dimension_view");
        JSONObject dimensionViews;
        if (StringUtils.isNotEmpty(dimViewStr)) {
            dimensionViews = JSON.parseObject(dimViewStr);
        } else {
            dimensionViews = new JSONObject();
        }
        // A view id that IDUtils reports as empty leaves any existing entry for the dimension
        // unchanged rather than removing it; the map is still written back.
        if (IDUtils.isNotEmptyLong(viewId)) {
            dimensionViews.put(dimNumber, viewId);
        }
        formView.getPageCache().put("dimension_view", JSON.toJSONString(dimensionViews));
    }
    /**
     * A view chosen earlier and held in the page cache takes precedence; otherwise the default
     * view for the dataset and dimension is read from the model cache.
     */
    public static Long getViewId(Long modelId,Long dataSetId, String dimNumber, IFormView formView) {
        Long viewId;
        String dimViewStr = (String) formView.getPageCache().get("dimension_view");
        if (StringUtils.isNotEmpty(dimViewStr)) {
            JSONObject dimView = JSON.parseObject(dimViewStr);
            // A dimension missing from the cached map falls back to the default view, the same as
            // when nothing is cached at all.
            if (dimView.getLong(dimNumber) == null) {
                viewId = getDimDefaultView(modelId,dataSetId,dimNumber);
            } else {
                viewId = dimView.getLong(dimNumber);
            }
        } else {
            viewId = getDimDefaultView(modelId,dataSetId,dimNumber);
        }
        return viewId;
    }

    public static Map<String, Long> getDimViewMap(IFormView formView) {
        String dimViewStr = (String) formView.getPageCache().get("dimension_view");
        // With no cached string the loop runs over an empty object, so the result is an empty map
        // rather than null.
        JSONObject dimensionView = new JSONObject();
        if (StringUtils.isNotEmpty(dimViewStr)) {
            dimensionView = JSONObject.parseObject(dimViewStr);
        }
        Map<String,Long> dimNumberView = new HashMap<>(16);
        for(String key : dimensionView.keySet()){
            //去掉对不正确维度视图的取值
            if(!View.NoViewDimNums.contains(key)){
                dimNumberView.put(key,dimensionView.getLong(key));
            }
        }
        return dimNumberView;
    }

    public static Long getDimDefaultView(Long modelId,Long datasetId,String dimNumber) {
        // Whatever the model cache returns for the dataset and dimension pair is converted to a
        // Long through IDUtils.toLong.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        return IDUtils.toLong(modelCache.getViewByDataSetAndDimNumber(datasetId, dimNumber));
    }
}
