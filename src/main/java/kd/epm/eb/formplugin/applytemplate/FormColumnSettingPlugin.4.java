package kd.epm.eb.formplugin.applytemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DateColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EnumColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.FixedValueColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.SourceTextEnum;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 预算模板编辑列设置页面
 */
public class FormColumnSettingPlugin extends AbstractFormPlugin implements TreeNodeClickListener, ClickListener,
        BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(FormColumnSettingPlugin.class);
    /**
     * Maps tool tree node keys to the operator text inserted into the formula. It is static, so
     * every page instance shares it.
     */
    private static final Map<String, String> operationCharacter = new HashMap<>();
    /**
     * The category of the edited column. It filters the column tree and is written into the form
     * when a column is loaded.
     */
    private String columnCategory = "";

    private void handleFormu(String newFormulaStr) {
        if ((Boolean) this.getModel().getValue("isformula") && StringUtils.isEmpty(newFormulaStr)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请填写计算公式。", "FormColumnSettingPlugin_29", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Newlines are dropped and braces become brackets before parsing, because items from the
        // formula control arrive wrapped as "{key||title}".
        newFormulaStr = newFormulaStr.replaceAll("\n", "").replaceAll("\\{", "[").replaceAll("\\}", "]");

        if (StringUtils.isNotEmpty(newFormulaStr)) {
            try {
                // The parse only validates the formula. Its result is discarded, and an empty
                // formula skips the check entirely.
                ExpressionParseHelper.parse(newFormulaStr);
            } catch (Exception e) {
                log.error(e);
                // On a parse failure the validate cache is updated before throwing, and the
                // parser's own message becomes the business error shown to the user.
                updateValidateCache();
                throw new KDBizException(
                        ResManager.loadKDString(e.getMessage(), "FormColumnSettingPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
        }

        // Only calculated, number and dimension-data types build a typed column here. Any other
        // type passes a plain BaseColumn to getReturnColumns.
        String type = (String) this.getModel().getValue("type");
        BaseColumn baseColumn = new BaseColumn();
        if (StringUtils.equals(type, getColumnType(ColumnEnum.Cal))) {
            baseColumn = getCalculateColumn(newFormulaStr);
        } else if (StringUtils.equals(type, getColumnType(ColumnEnum.NumberC))) {
            baseColumn = getNumberColumn(newFormulaStr);
        } else if (StringUtils.equals(type, getColumnType(ColumnEnum.DimensionData))) {
            baseColumn = getDimensionDataColumn(newFormulaStr);
        }
        ColumnList columnList = getReturnColumns(baseColumn);
        // The whole column list goes back to the parent as JSON, and the page then closes, so
        // nothing after this runs on the page.
        this.getView().returnDataToParent(SerializationUtils.toJsonString(columnList));
        this.getView().close();
    }

    private void dealToolClick(String nodeKey) {
        CustomControl customControl = this.getControl("customcontrolap");
        JSONObject data = new JSONObject();

        // The operator text is looked up by the clicked tool node key.
        String caltext = operationCharacter.get(nodeKey);

        data.put("operate", "addItem");
        data.put("data", "{text||" + caltext + "}");
        // The timestamp is different on every call, so inserting the same item twice still hands
        // the control new data.
        data.put("timeSign", TimeServiceHelper.getTimeStamp());
        customControl.setData(data);
    }

    /**
     * 处理点击栏目树节点，将栏目加入公式
     */
    private void dealColumnClick(String nodeKey) {
        List<BaseColumn> columns = getCacheColumns().getColumns();
        List<BaseColumn> finds = columns
                .stream()
                .filter(s -> s.getKey().equals(nodeKey))
                .collect(Collectors.toList());
        if (finds == null || finds.isEmpty()) {
            return;
        }

        CustomControl customControl = this.getControl("customcontrolap");
        JSONObject data = new JSONObject();

        // A cached key such as "key_abc" becomes the formula token "formult`abc". The inserted
        // item is "{ formult`abc||title}", using the first column with that key.
        String key = finds.get(0).getKey().replace("key_", "formult`");
        String title = finds.get(0).getTitle();
        data.put("operate", "addItem");
        data.put("data", "{ " + key + "||" + title + "}");
        data.put("timeSign", TimeServiceHelper.getTimeStamp());
        customControl.setData(data);
    }

    private void initColumnsTree(List<BaseColumn> columns, String key) {
        TreeView toolTree = this.getControl("columnstree");
        List<ColumnEnum> columnEnums = new ArrayList<>();
        columnEnums.add(ColumnEnum.Cal);
        columnEnums.add(ColumnEnum.Measure);
        columnEnums.add(ColumnEnum.RelationValue);
        columnEnums.add(ColumnEnum.NumberC);
        columnEnums.add(ColumnEnum.FixedValue);
        columnEnums.add(ColumnEnum.DimensionData);
        List<BaseColumn> finds;
        // Business form columns also require the same business tab key, so only columns on the
        // current tab are offered.
        if (isBizFormColumn()) {
            String bizTabKey = getBizTabKey();
            finds = columns.stream().filter(s -> columnEnums.contains(s.getType()) && s.getCategory().equals(columnCategory) && bizTabKey.equals(s.getBizPlanTabKey())).collect(
                    Collectors.toList());
        } else {
            finds = columns.stream().filter(s -> columnEnums.contains(s.getType()) && s.getCategory().equals(columnCategory)).collect(Collectors.toList());
        }

        List<TreeNode> trees = new ArrayList<>(finds.size());
        // Tree nodes appear in ascending sort order. Only the six listed types in the current
        // category are offered.
        finds.sort(Comparator.comparingInt(BaseColumn::getSort));
        for (BaseColumn model : finds) {
            // The column being edited is left out of the tree, so it cannot be picked into its own
            // formula.
            if (StringUtils.isNotEmpty(key) && key.equals(model.getKey())) {
                continue;
            }
            TreeNode node = new TreeNode(null, model.getKey(), model.getTitle());
            trees.add(node);
        }
        toolTree.addNodes(trees);
    }

    private void clearValue() {
        // Field values are cleared first and type defaults are loaded last, so the type read below
        // is the value after the defaults.
        for (String field : fields) {
            this.getModel().setValue(field, null);
        }
        clearCacheDimenRange();
        clearEntrys();
        clearformula();
        loadDefaultValueByType();
        String type = (String) this.getModel().getValue("type");

        // The business model field is locked for dimension columns and editable for every other
        // type.
        if (StringUtils.equals(String.valueOf(ColumnEnum.Dimension.getValue()), type)) {
            getView().setEnable(Boolean.valueOf(false), new String[] {"bussinessmodelid"});
        } else {
            getView().setEnable(Boolean.valueOf(true), new String[] {"bussinessmodelid"});
        }
    }

    private void clearEntrys() {
        this.getModel().deleteEntryData("entryentity");
    }

    /**
     * 清空分录中的维度成员值
     */
    private void clearEntryMembers() {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        if (dynamicObjects != null) {
            for (int i = 0; i < dynamicObjects.size(); i++) {
                this.getModel().setValue("e_dimensionmemberid", null, i);
                this.getModel().setValue("e_dimensionmembertext", null, i);
            }
        }

    }

    /**
     * 清空公式
     */
    private void clearformula() {
        CustomControl customControl = this.getControl("customcontrolap");
        JSONObject data = new JSONObject();

        // Sending an empty rebuildFormula empties the formula shown in the control.
        data.put("operate", "rebuildFormula");
        data.put("data", "");
        data.put("timeSign", TimeServiceHelper.getTimeStamp());
        customControl.setData(data);
    }

    private void getCacheColumnsByParentPage() {
        ColumnList cList = null;

        String cacheStr = (String) this.getView().getFormShowParameter().getCustomParam("columnList");
        // A missing or empty columnList parameter leads to an empty list, so the tree starts with
        // no columns.
        if (!StringUtils.isEmpty(cacheStr)) {
            cList = (ColumnList) SerializationUtils.fromJsonString(cacheStr, ColumnList.class);
        }
        // An empty key means a new column is being added. A non-empty key means an existing column
        // is being edited.
        String key = (String) this.getView().getFormShowParameter().getCustomParam("columnkey");
        if (cList == null) {
            cList = new ColumnList();
        }
        List<BaseColumn> columns = cList.getColumns();
        // 将页面接收到的字段放入缓存备用
        setCacheColumns(cList);
        initColumnsTree(columns, key);
        // This reads the column back from the page cache by key, so setCacheColumns must run
        // before it.
        loadDataByKey(key);
    }

    private void setCacheColumns(ColumnList columns) {
        // The cache holds JSON, so each getCacheColumns call deserializes a fresh list. Changes to
        // that list are not kept unless written back with setCacheColumns.
        getPageCache().put("templatecolumns_cache", SerializationUtils.toJsonString(columns));
    }

    private ColumnList getCacheColumns() {
        ColumnList columns = new ColumnList();
        String cacheStr = getPageCache().get("templatecolumns_cache");
        // If nothing is cached yet, an empty ColumnList is returned instead of null.
        if (cacheStr != null) {
            columns = (ColumnList) SerializationUtils.fromJsonString(cacheStr, ColumnList.class);
        }
        return columns;
    }

    private BaseColumn getBaseColumnByKey(String key) {
        ColumnList columnList = getCacheColumns();
        if (columnList == null || columnList.getColumns() == null || columnList.getColumns().isEmpty()) {
            return null;
        }

        // If several columns share a key, the first one in list order wins.
        List<BaseColumn> finds = columnList.getColumns().stream().filter(s -> s.getKey().equals(key)).collect(Collectors.toList());
        if (finds != null && !finds.isEmpty()) {
            return finds.get(0);
        }
        return null;
    }

    private void loadDataByKey(String key) {
        if (StringUtils.isEmpty(key)) {
            // A new column defaults to dimension-data. The combo stores the type number as a
            // string, so it is read back as a String.
            this.getModel().setValue("type", Integer.valueOf(ColumnEnum.DimensionData.getValue()));
            loadEntrysByType((String) this.getModel().getValue("type"));
            showhideFieldsBytype(getColumnType(ColumnEnum.DimensionData));
            changeDimesionSchema();
            ComboEdit comboEdit = (ComboEdit) this.getControl("type");
            List<ComboItem> data = new ArrayList<>();
            for (ColumnEnum value : ColumnEnum.values()) {
                // A new column may only be one of these six types. The other types are shown only
                // when an existing column is edited.
                if (value == ColumnEnum.DimensionData || value == ColumnEnum.Text
                        || value == ColumnEnum.NumberC || value == ColumnEnum.FixedValue
                        || value == ColumnEnum.Date || value == ColumnEnum.Enum) {
                    data.add(new ComboItem(new LocaleString(value.getName()), String.valueOf(value.getValue())));
                }
            }
            comboEdit.setComboItems(data);
            return;
        }

        // An unknown key leaves the form as it is, with fields neither filled nor shown or hidden.
        BaseColumn baseColumn = getBaseColumnByKey(key);
        if (baseColumn != null) {
            ColumnEnum cEnum = baseColumn.getType();
            showhideFieldsBytype(getColumnType(cEnum));
            if (cEnum == ColumnEnum.Text) {
                setTextColumn((TextColumn) baseColumn);
            } else if (cEnum == ColumnEnum.Dimension) {
                setDimensionColumn((DimensionColumn) baseColumn);
            } else if (cEnum == ColumnEnum.Cal) {
                setCalculateColumn((CalculateColumn) baseColumn);
            } else if (cEnum == ColumnEnum.RelationDimension) {
                setRelationDimensionColumn((RelationDimensionColumn) baseColumn);
            } else if (cEnum == ColumnEnum.NumberC) {
                setNumberColumn((NumberColumn) baseColumn);
            } else if (cEnum == ColumnEnum.Measure) {
                setMeasureColumn((MeasureColumn) baseColumn);
            } else if (cEnum == ColumnEnum.FixedValue) {
                setFixedValueColumn((FixedValueColumn) baseColumn);
            } else if (cEnum == ColumnEnum.RowDimension) {
                setRowDimensionColumn((RowDimensionColumn) baseColumn);
                // Only row-dimension columns refresh the dimension schema after loading.
                changeDimesionSchema();
            } else if (cEnum == ColumnEnum.DimensionData) {
                setDimensionDataColumn((DimensionDataColumn) baseColumn);
            } else if (cEnum == ColumnEnum.Date) {
                setDateColumn((DateColumn) baseColumn);
            } else if (cEnum == ColumnEnum.Enum) {
                setEnumColumn((EnumColumn) baseColumn);
            }

        }
    }

    /**
     * True only for dimension-data columns whose model id is set and whose model has the
     * apply-bill rule switch on. Every other case is false.
     */
    private boolean isOpenIsformula(String type) {
        if (StringUtils.equals(String.valueOf(ColumnEnum.DimensionData.getValue()), type)) {
            Long modelId = getModelId();
            if (IDUtils.isNotEmptyLong(modelId)) {
                return CommonUtils.applybillruleswitch(modelId);
            }
        }
        return false;
    }

    /**
     * 关闭公式，或者预置数据栏目按钮不展示
     */
    private boolean isColseOrLockIsformula(String type) {
        // True only for dimension-data columns pulled from the model that are not business form
        // columns.
        if (StringUtils.equals(String.valueOf(ColumnEnum.DimensionData.getValue()), type)) {
            // 只读状态
            boolean readOlny = (boolean)this.getModel().getValue("ispullfrommodel");
            boolean bizFormColumn = isBizFormColumn();
            // 业务表单栏目除外
            if (readOlny && !bizFormColumn) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the highest existing sort plus one, and 1 when there are no columns. For sorts 1, 4
     * and 2 it returns 5; gaps are not reused.
     */
    private int getNextSort() {
        ColumnList columnList = getCacheColumns();
        if (columnList == null || columnList.getColumns() == null || columnList.getColumns().isEmpty()) {
            return 1;
        } else {
            List<BaseColumn> columns = columnList.getColumns();
            List<Integer> sorts = columns.stream().map(s -> s.getSort()).collect(Collectors.toList());
            return Collections.max(sorts) + 1;
        }
    }

    private void setTextColumn(TextColumn model) {
        this.getModel().setValue("key", model.getKey());
        this.getModel().setValue("sort", Integer.valueOf(model.getSort()));
        this.getModel().setValue("type", Integer.valueOf(model.getType().getValue()));
        this.getModel().setValue("title", model.getTitle());
        this.getModel().setValue("columncategory", this.columnCategory);
        this.getModel().setValue("ismustinput", model.getIsmustinput());
        this.getModel().setValue("ispullfrommodel", Boolean.valueOf(model.getIspullfrommodel()));
        this.getModel().setValue("isdoubletitle", Boolean.valueOf(model.isIsdoubletitle()));
        this.getModel().setValue("grouptitle", model.getGrouptitle());
        this.getModel().setValue("beforesubmitnolook", Boolean.valueOf(model.isBeforesubmitnolook()));
        this.getModel().setValue("isrelationdimension", Boolean.valueOf(model.isRelationDimension()));
        this.getModel().setValue("dimensionid", Long.valueOf(model.getDimensionId()));
        setDimensionMemberRange(model.getDimensionMemberRanges(), new StringBuilder());
        this.getModel().setValue("metricmemberid", Long.valueOf(model.getMetricmemberid()));
        this.getModel().setValue("sourcetext", Integer.valueOf(model.getSourceTextEnum()));

    }

    private void setDateColumn(DateColumn model) {
        this.getModel().setValue("key", model.getKey());
        this.getModel().setValue("sort", Integer.valueOf(model.getSort()));
        this.getModel().setValue("type", Integer.valueOf(model.getType().getValue()));
        this.getModel().setValue("title", model.getTitle());
        this.getModel().setValue("columncategory", this.columnCategory);
        this.getModel().setValue("ismustinput", model.getIsmustinput());
        this.getModel().setValue("ispullfrommodel", Boolean.valueOf(model.getIspullfrommodel()));
        this.getModel().setValue("isdoubletitle", Boolean.valueOf(model.isIsdoubletitle()));
        this.getModel().setValue("grouptitle", model.getGrouptitle());

    }

    private DateColumn getDateColumn() {
        DateColumn dateColumn = getColumn(DateColumn.class);

        int sort = (int)this.getModel().getValue("sort");
        // A form sort of 0 means no sort has been assigned yet, so the next free sort is used.
        if (sort == 0) {
            sort = getNextSort();
        }

        // A positive sort already on the column is kept. The form value only fills a column that
        // has none.
        if (dateColumn.getSort() <= 0) {
            dateColumn.setSort(sort);
        }

        deleteColumn((String)getModelValue("key"));
        dateColumn.setTitle((String)getModelValue("title"));
        dateColumn.setCategory((String)getModelValue("columncategory"));
        dateColumn.setIsmustinput((Boolean)getModelValue("ismustinput"));
        dateColumn.setIspullfrommodel((Boolean)getModelValue("ispullfrommodel"));
        dateColumn.setIsdoubletitle((Boolean)getModelValue("isdoubletitle"));
        dateColumn.setGrouptitle((String)getModelValue("grouptitle"));
        return dateColumn;
    }

    private EnumColumn getEnumColumn() {
        EnumColumn enumColumn = getColumn(EnumColumn.class);

        int sort = (int)this.getModel().getValue("sort");
        if (sort == 0) {
            sort = getNextSort();
        }

        if (enumColumn.getSort() <= 0) {
            enumColumn.setSort(sort);
        }

        deleteColumn((String)getModelValue("key"));
        enumColumn.setTitle((String)getModelValue("title"));
        enumColumn.setCategory((String)getModelValue("columncategory"));
        enumColumn.setIsmustinput((Boolean)getModelValue("ismustinput"));
        enumColumn.setIspullfrommodel((Boolean)getModelValue("ispullfrommodel"));
        enumColumn.setIsdoubletitle((Boolean)getModelValue("isdoubletitle"));
        enumColumn.setGrouptitle((String)getModelValue("grouptitle"));

        List<ComboItem> comboItemList = new ArrayList<>();
        enumColumn.setEnumdata(comboItemList);

        // Each enum row becomes one combo item, with the number as its value and the name as its
        // caption. With no rows the list stays empty.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("enumentryentity");
        if (entryEntity != null && !entryEntity.isEmpty()) {
            for (DynamicObject entry : entryEntity) {
                String number = entry.getString("enum_number");
                String name = entry.getString("enum_name");

                comboItemList.add(new ComboItem(new LocaleString(name), number));
            }
        }

        return enumColumn;
    }

    private void setEnumColumn(EnumColumn model) {
        this.getModel().setValue("key", model.getKey());
        this.getModel().setValue("sort", Integer.valueOf(model.getSort()));
        this.getModel().setValue("type", Integer.valueOf(model.getType().getValue()));
        this.getModel().setValue("title", model.getTitle());
        this.getModel().setValue("columncategory", this.columnCategory);
        this.getModel().setValue("ismustinput", model.getIsmustinput());
        this.getModel().setValue("ispullfrommodel", Boolean.valueOf(model.getIspullfrommodel()));
        this.getModel().setValue("isdoubletitle", Boolean.valueOf(model.isIsdoubletitle()));
        this.getModel().setValue("grouptitle", model.getGrouptitle());

        List<ComboItem> enumdata = model.getEnumdata();
        // Old rows are removed and exactly one row per item is created, so the index-based
        // setValue calls below match the rows one to one. Zero items creates no rows.
        this.getModel().deleteEntryData("enumentryentity");
        if (enumdata.size() > 0) {
            this.getModel().batchCreateNewEntryRow("enumentryentity", enumdata.size());
        }

        int i = 0;
        for (ComboItem enumdatum : enumdata) {
            this.getModel().setValue("enum_number", enumdatum.getValue(), i);
            this.getModel().setValue("enum_name", enumdatum.getCaption(), i);
            i++;
        }
    }

    private TextColumn getTextColumn() {
        TextColumn textColumn = getColumn(TextColumn.class);

        int sort = (int)this.getModel().getValue("sort");
        if (sort == 0) {
            sort = getNextSort();
        }

        if (textColumn.getSort() <= 0) {
            textColumn.setSort(sort);
        }

        deleteColumn((String)getModelValue("key"));
        textColumn.setTitle((String)getModelValue("title"));
        textColumn.setCategory((String)getModelValue("columncategory"));
        textColumn.setIsmustinput((Boolean)getModelValue("ismustinput"));
        textColumn.setIspullfrommodel((Boolean)getModelValue("ispullfrommodel"));
        textColumn.setBeforesubmitnolook((Boolean)getModelValue("beforesubmitnolook"));
        textColumn.setIsdoubletitle((Boolean)getModelValue("isdoubletitle"));
        textColumn.setGrouptitle((String)getModelValue("grouptitle"));
        textColumn.setRelationDimension((Boolean)getModelValue("isrelationdimension"));
        textColumn.setDimensionId(getDynamicModelValue("dimensionid"));
        textColumn.setMetricmemberid(getDynamicModelValue("metricmemberid"));
        textColumn.setDimensionMemberRanges(getDimensionMemberRange());
        
        // The source text is held as a numeric string. Only manual entry and central org are
        // copied; any other value leaves the column's setting unchanged.
        if (Integer.parseInt((String)getModelValue("sourcetext")) == SourceTextEnum.ManualEntry.getValue()) {
            textColumn.setSourceTextEnum(SourceTextEnum.ManualEntry.getValue());
        } else if(Integer.parseInt((String)getModelValue("sourcetext")) == SourceTextEnum.CentralOrg.getValue()) {
            textColumn.setSourceTextEnum(SourceTextEnum.CentralOrg.getValue());
        }
        
        return textColumn;
    }

    private FixedValueColumn getFixedValueColumn() {
        FixedValueColumn fixedValueColumn = getColumn(FixedValueColumn.class);

        // Unlike the other builders, this one runs deleteColumn before computing the next sort.
        deleteColumn((String)getModelValue("key"));
        int sort = (int)this.getModel().getValue("sort");
        if (sort == 0) {
            sort = getNextSort();
        }

        // A fixed-value column is always a number field with scale 6, type FixedValue and update
        // events off, whatever the form holds.
        fixedValueColumn.setFieldtype(FieldTypeEnum.NumberField);
        if (fixedValueColumn.getSort() <= 0) {
            fixedValueColumn.setSort(sort);
        }
        fixedValueColumn.setScale(6);
        fixedValueColumn.setCategory((String)getModelValue("columncategory"));
        fixedValueColumn.setTitle((String)getModelValue("title"));
        fixedValueColumn.setIsmustinput((Boolean)getModelValue("ismustinput"));
        fixedValueColumn.setIspullfrommodel((Boolean)getModelValue("ispullfrommodel"));
        fixedValueColumn.setIsdoubletitle((Boolean)getModelValue("isdoubletitle"));
        fixedValueColumn.setGrouptitle((String)getModelValue("grouptitle"));
        fixedValueColumn.setValueFields((String)getModelValue("valuefield"));
        fixedValueColumn.setType(ColumnEnum.FixedValue);
        fixedValueColumn.setFireUpdEvt(false);
        return fixedValueColumn;
    }

}
