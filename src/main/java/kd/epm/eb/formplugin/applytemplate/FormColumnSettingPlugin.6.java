package kd.epm.eb.formplugin.applytemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberType;
import kd.epm.eb.common.applytemplatecolumn.ShowOptionEnum;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.enums.ApplyDimAreaPanelEnum;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Form plugin for column settings in the apply-template feature:
 * building and reading calculate, number and dimension-related columns,
 * formula rebuilding, and showing or hiding form fields by column type.
 */
public class FormColumnSettingPlugin extends AbstractFormPlugin implements TreeNodeClickListener, ClickListener,
        BeforeF7SelectListener {
    /**
     * Prefix for generated column keys; while empty, keys start with "_".
     */
    private String columnCategory = "";
    private long fromParentBussinessId = 0L;

    private final static String[] dimensionShow = new String[]{
            "title",
            "ismustinput", "isdoubletitle", "grouptitle",
            "displayoption", "bussinessmodelid", "dimensionid", "dimensionmemberrangeid"
    };

    private final static String[] rowdimensionShow = new String[]{
            "title",
            "ismustinput", "isdoubletitle", "grouptitle",
            "displayoption", "bussinessmodelid", "dimensionid",  "dimensionmemberrangeid", "isdimensionrelationid", "dimensionrelationschema", "ishide"
    };
    private final static String[] multiDimRelationShow = new String[]{
            "title",
            "ismustinput", "isdoubletitle", "grouptitle",
            "displayoption", "bussinessmodelid", "dimensionid", "relationdimensionid", "dimensionrelationidtype"
    };

    private final static String[] dimRelationShow = new String[]{
            "title",
            "ismustinput", "isdoubletitle", "grouptitle",
            "displayoption", "bussinessmodelid", "dimensionid", "relationdimensionid", "dimensionrelationid", "dimensionrelationidtype"
    };

    private final static String[] measureShow = new String[]{
            "title",
            "ismustinput", "ispullfrommodel", "isdoubletitle", "grouptitle", "beforesubmitnolook", "flexpanelapdata"
    };

    private final static String[] relationValueShow = new String[]{
            "title",
            "ismustinput", "isdoubletitle", "grouptitle", "beforesubmitnolook", "flexpanelapdata", "frombussinessmodelid", "reladimensionrelationid", "relationdimensionid"
    };

    private final static String[] calShow = new String[]{
            "title",
            "ismustinput", "isdoubletitle", "grouptitle", "beforesubmitnolook", "flexpanelapdata", "flexpanelapcal"
    };

    private final static String[] textShow = new String[]{
            "title",
            "ismustinput", "isdoubletitle", "grouptitle", "beforesubmitnolook", "sourcetext"
    };

    private final static String[] numberShow = new String[]{
            "title",
            "ismustinput", "isdoubletitle", "grouptitle", "beforesubmitnolook", "isformula", "numbertype", "ispercentage", "decimaldigit"
    };

    private final static String[] fixedValueShow = new String[]{
            "type",
            "title",
            "ismustinput", "isdoubletitle", "grouptitle","valuefield"
    };

    private final static String[] dimesionDataShow = new String[]{
            "title",
            "ismustinput", "ispullfrommodel", "isdoubletitle", "grouptitle", "beforesubmitnolook", "flexpanelapdata", "isformula", "reporttemplates", "decimaldigit"
    };

    private final static String[] dateShow = new String[]{
            "title",
            "ismustinput", "isdoubletitle", "grouptitle", "beforesubmitnolook"
    };

    private final static String[] enumShow = new String[]{
            "title",
            "ismustinput", "isdoubletitle", "grouptitle", "beforesubmitnolook", "enumadvconap"
    };

    private void setCalculateColumn(CalculateColumn model) {
        this.getModel().setValue("key", model.getKey());
        this.getModel().setValue("sort", model.getSort());
        this.getModel().setValue("type", model.getType().getValue());
        this.getModel().setValue("title", model.getTitle());
        // Taken from the plugin's own category, not from the column.
        this.getModel().setValue("columncategory", this.columnCategory);
        this.getModel().setValue("ismustinput", model.getIsmustinput());
        this.getModel().setValue("ispullfrommodel", model.getIspullfrommodel());
        this.getModel().setValue("isdoubletitle", model.isIsdoubletitle());
        this.getModel().setValue("grouptitle", model.getGrouptitle());
        this.getModel().setValue("beforesubmitnolook", model.isBeforesubmitnolook());
        this.getModel().setValue("issummary", model.isIssummary());
        this.getModel().setValue("hcolumnkey", model.getHcolumnkey());
        this.setFormula(model.getFormula());
        this.setDataMapDiss(model.getDataMapDimensions());
    }

    /**
     * Order matters: getColumn reads the cached column before deleteColumn drops the entry under
     * the model's key, so an existing column keeps its key and sort.
     */
    private CalculateColumn getCalculateColumn(String formula) {
        CalculateColumn column = this.getColumn(CalculateColumn.class);
        // Unboxing fails with a NullPointerException if "sort" is empty; 0 means no sort has been
        // assigned yet.
        int sort = (int) this.getModel().getValue("sort");
        if (sort == 0) {
            sort = this.getNextSort();
        }
        // An existing column keeps its own positive sort; only new or unsorted columns take the
        // form value or the next free one.
        if (column.getSort() <= 0) {
            column.setSort(sort);
        }
        this.deleteColumn((String) this.getModelValue("key"));
        column.setTitle((String) this.getModelValue("title"));
        column.setCategory((String) this.getModelValue("columncategory"));
        column.setIsmustinput((Boolean) this.getModelValue("ismustinput"));
        column.setIspullfrommodel((Boolean) this.getModelValue("ispullfrommodel"));
        column.setIsdoubletitle((Boolean) this.getModelValue("isdoubletitle"));
        column.setGrouptitle((String) this.getModelValue("grouptitle"));
        column.setBeforesubmitnolook((Boolean) this.getModelValue("beforesubmitnolook"));
        column.setDataMapDimensions(this.getDataMapDiss());
        column.setFormula(formula);
        column.setIssummary((Boolean) this.getModelValue("issummary"));
        column.setHcolumnkey((String) this.getModelValue("hcolumnkey"));
        return column;
    }


    /**
     * Reuses the cached column with the form's "columnkey" only while its type still matches the
     * selected type; after a type change a fresh instance with a new unique key is built instead.
     * The cast is unchecked, so clz must match the class that type maps to.
     */
    private <T extends BaseColumn> T getColumn(Class<T> clz) {
        String key = (String) this.getView().getFormShowParameter().getCustomParam("columnkey");
        ColumnList columnList = this.getCacheColumns();
        String type = (String) this.getModel().getValue("type");
        // The "type" field holds the enum's integer value as a string; a null or non-numeric value
        // throws here.
        ColumnEnum columnEnum = ColumnEnum.getByValue(Integer.parseInt(type));
        BaseColumn old = columnList.getColumns().stream().filter(e -> e.getKey().equals(key)).findFirst().orElse(null);
        if (old != null && old.getType() == columnEnum) {
            return (T) old;
        }
        try {
            // Needs an accessible no-arg constructor; any reflection failure is rethrown
            // unchecked.
            T t = clz.newInstance();
            t.setKey(this.getNextColumnKey(null));
            return t;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    private void setNumberColumn(NumberColumn model) {
        this.getModel().setValue("key", model.getKey());
        this.getModel().setValue("sort", model.getSort());
        this.getModel().setValue("type", model.getType().getValue());
        this.getModel().setValue("title", model.getTitle());
        this.getModel().setValue("columncategory", this.columnCategory);
        this.getModel().setValue("ismustinput", model.getIsmustinput());
        this.getModel().setValue("ispullfrommodel", model.getIspullfrommodel());
        this.getModel().setValue("isdoubletitle", model.isIsdoubletitle());
        this.getModel().setValue("grouptitle", model.getGrouptitle());
        this.getModel().setValue("beforesubmitnolook", model.isBeforesubmitnolook());
        this.getModel().setValue("issummary", model.isIssummary());
        this.getModel().setValue("hcolumnkey", model.getHcolumnkey());

        this.getModel().setValue("isformula", model.isIsFormula());
        // The calculate panel shows only for formula number columns.
        this.getView().setVisible(model.isIsFormula(), new String[]{"flexpanelapcal"});
        this.getModel().setValue("numbertype", model.getNumberType());
        this.getModel().setValue("ispercentage", model.isIspercentage());
        this.getModel().setValue("decimaldigit", model.getDecimaldigit());
        this.setFormula(model.getFormula());
    }

    /**
     * Same read, delete and fill order as getCalculateColumn, plus the number-specific fields.
     */
    private NumberColumn getNumberColumn(String formula) {
        NumberColumn column = this.getColumn(NumberColumn.class);
        int sort = (int) this.getModel().getValue("sort");
        if (sort == 0) {
            sort = this.getNextSort();
        }
        if (column.getSort() <= 0) {
            column.setSort(sort);
        }
        this.deleteColumn((String) this.getModelValue("key"));
        column.setTitle((String) this.getModelValue("title"));
        column.setCategory((String) this.getModelValue("columncategory"));
        column.setIsmustinput((Boolean) this.getModelValue("ismustinput"));
        column.setIspullfrommodel((Boolean) this.getModelValue("ispullfrommodel"));
        column.setIsdoubletitle((Boolean) this.getModelValue("isdoubletitle"));
        column.setGrouptitle((String) this.getModelValue("grouptitle"));
        column.setBeforesubmitnolook((Boolean) this.getModelValue("beforesubmitnolook"));
        column.setFormula(formula);
        column.setIssummary((Boolean) this.getModelValue("issummary"));
        column.setHcolumnkey((String) this.getModelValue("hcolumnkey"));
        // Only the currency and non-currency codes are copied; any other value leaves the column's
        // number type as it was. A null "numbertype" throws.
        if (Integer.parseInt((String) this.getModelValue("numbertype"))==NumberType.currency.getValue()) {
            column.setNumberType(NumberType.currency.getValue());
        }else if (Integer.parseInt((String) this.getModelValue("numbertype"))==NumberType.nonCurrency.getValue()) {
            column.setNumberType(NumberType.nonCurrency.getValue());
        }
        column.setIsFormula((Boolean) this.getModelValue("isformula"));
        column.setIspercentage((Boolean) this.getModelValue("ispercentage"));
        // Unboxing fails if "decimaldigit" is empty.
        column.setDecimaldigit((Integer) this.getModelValue("decimaldigit"));
        return column;
    }

    /**
     * Rewrites stored [key] references into {key||title} for the formula control. For example,
     * "[e_ab12]" with a cached column titled "Amount" becomes "{e_ab12||Amount}". A null formula
     * throws at the first replaceAll.
     */
    private void setFormula(String formula) {
        formula = formula.replaceAll("\"", "").replaceAll("\n", "").replaceAll("\\[", "{").replaceAll("\\]", "}");
        // collect the column keys referenced as {key} in the formula
        Pattern p = Pattern.compile("\\{([^}]*)\\}");
        Matcher m = p.matcher(formula);
        // A set, so a key referenced several times is handled once; String.replace then covers
        // every occurrence.
        Set<String> matchs = new HashSet<>();
        while (m.find()) {
            matchs.add(m.group(1));
        }
        ColumnList columnList = this.getCacheColumns();
        // With no cached columns the cleaned formula is sent without titles.
        if (columnList == null || columnList.getColumns() == null || columnList.getColumns().isEmpty()) {
        } else {
            for (String match : matchs) {
                List<BaseColumn> finds = columnList.getColumns().stream().filter(s -> s.getKey().equals(match)).collect(Collectors.toList());
                // Keys with no cached column keep their bare form.
                if (finds == null || finds.isEmpty()) {
                    continue;
                }
                formula = formula.replace(match, match + "||" + finds.get(0).getTitle());
            }
        }
        CustomControl customControl = (CustomControl) this.getControl("customcontrolap");
        JSONObject data = new JSONObject();
        data.put("operate", "rebuildFormula");
        data.put("data", formula);
        // The timestamp makes each payload distinct, even when the same formula is sent twice.
        data.put("timeSign", TimeServiceHelper.getTimeStamp());
        customControl.setData(data);
    }

    /**
     * Returns null when no option matches. A non-numeric value throws NumberFormatException.
     */
    private ShowOptionEnum getShowOptionEnumByValue(String value) {
        for (ShowOptionEnum model : ShowOptionEnum.values()) {
            if (model.getValue() == Integer.parseInt(value)) {
                return model;
            }
        }
        return null;
    }

    /**
     * A new key is the column category, "_", and a lower-cased short id, e.g. "e_" plus the id for
     * category "e". A non-empty orginKey is returned unchanged, without any uniqueness check.
     */
    private String getNextColumnKey(String orginKey) {
        ColumnList columnList = this.getCacheColumns();
        String newKey = this.columnCategory + "_" + Uuid8.generateShortUuid().toLowerCase();
        if (columnList == null || columnList.getColumns() == null || columnList.getColumns().isEmpty()) {
            return StringUtils.isEmpty(orginKey) ? newKey : orginKey;
        }
        List<BaseColumn> columns = (List<BaseColumn>) columnList.getColumns();
        List<String> keys = columns.stream().map(s -> s.getKey()).collect(Collectors.toList());
        if (StringUtils.isEmpty(orginKey)) {
            // Draws again until the key collides with no cached column key.
            while (keys.contains(newKey))
                newKey = this.columnCategory + "_" + Uuid8.generateShortUuid().toLowerCase();
            return newKey;
        }
        // Reached only with a non-empty orginKey, so this always returns it.
        return StringUtils.isEmpty(orginKey) ? newKey : orginKey;
    }

    private Object getModelValue(String key) {
        return this.getModel().getValue(key);
    }

    /**
     * Returns 0 when the base-data field is empty.
     */
    private long getDynamicModelValue(String key) {
        DynamicObject model = (DynamicObject) this.getModel().getValue(key);
        if (model != null) {
            return model.getLong("id");
        }
        return 0L;
    }

    /**
     * Non-empty ranges refresh both the display cache and the field text built in sb. Empty or
     * null ranges leave both untouched. CACHE_DIMENRANGE is always rewritten, with null stored as
     * an empty list.
     */
    private void setDimensionMemberRange(List<DimensionMemberRange> ranges, StringBuilder sb) {
        if (ranges != null && !ranges.isEmpty()) {
            List<Map<String, String>> list = new ArrayList<>(10);
            for (DimensionMemberRange dmr : ranges) {
                Map<String, String> map = new HashMap<>(16);
                map.put("id", dmr.getId());
                map.put("scope", dmr.getScope());
                map.put("number", dmr.getNumber());
                map.put("name", dmr.getName());
                map.put("pid", dmr.getPid());
                list.add(map);
                // Each scope must be numeric, or this throws.
                this.buildMultiSelectF7ReturnValue(sb, dmr.getName(), Integer.parseInt(dmr.getScope()));
            }
            this.getPageCache().put("dimensionmemberrangeid_V", SerializationUtils.toJsonString(list));
            this.getModel().setValue("dimensionmemberrangeid", this.getMultiSelectF7ReturnValue(sb));
        }
        if (ranges == null) {
            ranges = new ArrayList<>();
        }
        this.getPageCache().put("CACHE_DIMENRANGE", SerializationUtils.toJsonString(ranges));
    }

    /**
     * Returns an empty list when nothing is cached.
     */
    private List<DimensionMemberRange> getDimensionMemberRange() {
        List<DimensionMemberRange> result = new ArrayList<>();
        String cacheStr = this.getPageCache().get("CACHE_DIMENRANGE");
        if (!StringUtils.isEmpty(cacheStr)) {
            result = SerializationUtils.fromJsonStringToList(cacheStr, DimensionMemberRange.class);
        }
        return result;
    }

    /**
     * The range cache gets a serialized null, while the display cache gets an empty list.
     */
    private void clearCacheDimenRange() {
        this.getPageCache().put("CACHE_DIMENRANGE", SerializationUtils.toJsonString(null));
        this.getPageCache().put("dimensionmemberrangeid_V", SerializationUtils.toJsonString(new ArrayList()));
    }

    /**
     * Types are compared as the enum's integer value in string form. An unknown type changes no
     * visibility. Where a key sits in both the show and hide arrays, the later setVisible call
     * wins, so the call order per branch decides.
     */
    private void showhideFieldsBytype(String type) {
        String columnCategory = (String) this.getModel().getValue("columncategory");
        if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Dimension))) {
            this.getView().setVisible(true, dimensionShow);
            this.getView().setVisible(false, dimensionHide);
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.RelationDimension))) {
            // Multi-dimension relation sources use a separate field set from plain dimension
            // relations.
            Object value = this.getModel().getValue("dimensionrelationidtype");
            if (value != null && StringUtils.equals("epm_multidimrelation", value.toString())) {
                this.getView().setVisible(false, multiDimRelationHide);
                this.getView().setVisible(true, multiDimRelationShow);
            } else {
                this.getView().setVisible(false, dimRelationHide);
                this.getView().setVisible(true, dimRelationShow);
            }
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Measure))) {
            this.getView().setVisible(true, measureShow);
            this.getView().setVisible(false, measureHide);
            // The summary flag and summary-column picker apply only to category "e" columns of the
            // measure, relation value, calculate and number types.
            if (StringUtils.equals(columnCategory, "e")) {
                this.getView().setVisible(true, "issummary", "hcolumnkey");
            }
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.RelationValue))) {
            this.getView().setVisible(true, relationValueShow);
            this.getView().setVisible(false, relationValueHide);
            if (StringUtils.equals(columnCategory, "e")) {
                this.getView().setVisible(true, "issummary", "hcolumnkey");
            }
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Cal))) {
            this.getView().setVisible(true, calShow);
            this.getView().setVisible(false, calHide);
            if (StringUtils.equals(columnCategory, "e")) {
                this.getView().setVisible(true, "issummary", "hcolumnkey");
            }
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Text))) {
            this.getView().setVisible(true, textShow);
            this.getView().setVisible(false, textHide);
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.NumberC))) {
            this.getView().setVisible(true, numberShow);
            this.getView().setVisible(false, numberHide);
            if (StringUtils.equals(columnCategory, "e")) {
                this.getView().setVisible(true, "issummary", "hcolumnkey");
            }
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.FixedValue))) {
            // Fixed value columns first hide every item of the field-set panel, then show their
            // own few fields. The three panels are hidden again explicitly after that.
            Container fieldsetpanelap = this.getControl("fieldsetpanelap");
            List<String> allKeys = fieldsetpanelap.getItems().stream().map(f -> f.getKey()).collect(Collectors.toList());
            getView().setVisible(Boolean.FALSE, allKeys.toArray(new String[0]));
            getView().setVisible(Boolean.TRUE,fixedValueShow );
            getView().setVisible(Boolean.FALSE, "flexpanelapcal", "flexpanelapdata", "enumadvconap");
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.RowDimension))) {
            this.getView().setVisible(true, rowdimensionShow);
            this.getView().setVisible(false, rowdimensionHide);
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.DimensionData))){
            this.getView().setVisible(true, dimesionDataShow);
            this.getView().setVisible(false, dimesionDataHide);
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Date))) {
            this.getView().setVisible(true, dateShow);
            this.getView().setVisible(false, dateHide);
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Enum))) {
            this.getView().setVisible(true, enumShow);
            this.getView().setVisible(false, enumHide);
        }
    }

    private void loadEntrysByType(String type) {
        // Only measure, calculate and dimension-data columns carry data-map dimension entries.
        if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Measure)) || StringUtils.equals(type, this.getColumnType(ColumnEnum.Cal)) || StringUtils.equals(type, this.getColumnType(ColumnEnum.DimensionData))) {
            loadDataMapDissEntry();
        }
    }

    /**
     * Fills the "hcolumnkey" combo only for biz form columns.
     */
    private void loadEcolumns() {
        if (!this.isBizFormColumn()) {
            return;
        }
        String bizTabKey = this.getBizTabKey();
        ColumnList columnList = this.getCacheColumns();
        Collection<BaseColumn> columns = columnList.getColumns();
        String mainCategory = ApplyDimAreaPanelEnum.MAIN.getColumnCategory();
        String bizCategory = ApplyDimAreaPanelEnum.BIZ.getColumnCategory();

        String value = (String)this.getModel().getValue("hcolumnkey");
        // Candidates are main-area number-field columns of the number or dimension-data type.
        List<BaseColumn> mainEnableCollectColumns = columns.stream().filter(s -> s.getCategory().equals(mainCategory) && s.getFieldtype() == FieldTypeEnum.NumberField &&
                (s.getType() == ColumnEnum.NumberC || s.getType() == ColumnEnum.DimensionData)).collect(Collectors.toList());

        // Collects summary targets already used by number columns of the current biz tab. The
        // current field value is skipped, so the column being edited can keep its own target. With
        // no value set, every used target, null included, is collected.
        Set<String> bizRelCollectColumns = new HashSet<>(16);
        for (BaseColumn column : columns) {
            if (bizTabKey.equals(column.getBizPlanTabKey()) &&  column instanceof NumberColumn) {
                if (value == null) {
                    bizRelCollectColumns.add(((NumberColumn)column).getHcolumnkey());
                }else if (!StringUtils.equals(value, ((NumberColumn)column).getHcolumnkey())){
                    bizRelCollectColumns.add(((NumberColumn)column).getHcolumnkey());
                }
            }
        }
        mainEnableCollectColumns.removeIf(e -> bizRelCollectColumns.contains(e.getKey()));

        // With no candidates the combo keeps whatever items it already had.
        if (!mainEnableCollectColumns.isEmpty()){
            ComboEdit comboEdit = this.getControl("hcolumnkey");
            List<ComboItem> data = new ArrayList<>(mainEnableCollectColumns.size());
            mainEnableCollectColumns.sort(Comparator.comparingInt(BaseColumn::getSort));
            for (BaseColumn baseColumn : mainEnableCollectColumns) {
                if (baseColumn instanceof DimensionDataColumn) {
                    boolean ispullfrommodel = ((DimensionDataColumn) baseColumn).getIspullfrommodel();
                    // Dimension-data columns pulled from the model are never offered as targets.
                    if (ispullfrommodel) {
                        continue;
                    }
                }
                String key = baseColumn.getKey();
                String columnTitle = baseColumn.getTitle();
                String groupTitle = baseColumn.getGrouptitle();
                // Shows "group-title" when a group title exists, e.g. "Q1-Amount", otherwise just
                // the title.
                String title = StringUtils.isNotEmpty(groupTitle) ? groupTitle + "-" + columnTitle : columnTitle;
                data.add(new ComboItem(new LocaleString(title), key));
            }
            comboEdit.setComboItems(data);
        }

    }

    private void loadDefaultValueByType() {
        // 0 means no parent business model was passed, so the field is left as it is.
        if (this.fromParentBussinessId != 0L) {
            this.getModel().setValue("bussinessmodelid", this.fromParentBussinessId);
        }
    }

    /**
     * E.g. an enum value of 3 gives "3", matching the string in the "type" field.
     */
    private String getColumnType(ColumnEnum cenum) {
        return cenum.getValue() + "";
    }
}
