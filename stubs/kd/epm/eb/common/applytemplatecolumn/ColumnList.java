// Stand-in, not the real class: the columns of an apply template with its entity map, subtotal and business-plan tab
// configs, keeping what is set (a new one has an empty entity map, no columns and no tabs). Read from JSON, each column
// comes back as the class of its type (ColumnEnum: Dimension → DimensionColumn, ...; none: a BaseColumn).
package kd.epm.eb.common.applytemplatecolumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.applyTemplate.entity.subtotal.ApplyTemplateSubTotal;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;

public class ColumnList {

    private List<BaseColumn> columns = new ArrayList<>();
    private List<BizTableConfig> bizTableConfigList = new ArrayList<>();
    private Map<String, String> entityinfomap = new LinkedHashMap<>();
    private ApplyTemplateSubTotal applyTemplateSubTotal;

    public ColumnList() {
    }

    public List<BaseColumn> getColumns() {
        return columns;
    }

    public List<BizTableConfig> getBizTableConfigList() {
        return bizTableConfigList;
    }

    public void setColumns(List baseColumns) {
        this.columns = new ArrayList<>();
        if (baseColumns != null) {
            baseColumns.forEach(c -> columns.add(column(c)));
        }
    }

    /** A column, or one read from JSON as the class of its type. */
    static BaseColumn column(Object read) {
        if (!(read instanceof Map)) {
            return (BaseColumn) read;
        }
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject((Map<String, Object>) read);
        Object type = json.get("type");
        Class<? extends BaseColumn> clz = BaseColumn.class;
        if (type != null) {
            Map<String, Class<? extends BaseColumn>> classes = new java.util.HashMap<>();
            classes.put("Cal", CalculateColumn.class);
            classes.put("NumberC", NumberColumn.class);
            classes.put("DimensionData", DimensionDataColumn.class);
            classes.put("Measure", MeasureColumn.class);
            classes.put("Dimension", DimensionColumn.class);
            classes.put("RelationDimension", RelationDimensionColumn.class);
            classes.put("RowDimension", RowDimensionColumn.class);
            classes.put("FixedValue", FixedValueColumn.class);
            classes.put("Text", TextColumn.class);
            classes.put("Date", DateColumn.class);
            classes.put("Enum", EnumColumn.class);
            classes.put("RelationValue", RelationValueColumn.class);
            clz = classes.getOrDefault(String.valueOf(type), BaseColumn.class);
        }
        return json.toJavaObject(clz);
    }

    public Map<String, String> getEntityinfomap() {
        return entityinfomap;
    }

    public void setEntityinfomap(Map<String, String> entityinfomap) {
        this.entityinfomap = entityinfomap;
    }

    public ApplyTemplateSubTotal getApplyTemplateSubTotal() {
        return applyTemplateSubTotal;
    }

    public void setApplyTemplateSubTotal(ApplyTemplateSubTotal applyTemplateSubTotal) {
        this.applyTemplateSubTotal = applyTemplateSubTotal;
    }

    public void setColumns(Collection columnsCopy) {
        setColumns(columnsCopy == null ? null : new ArrayList<>(columnsCopy));
    }

    public void addColumn(BaseColumn baseColumn) {
        columns.add(baseColumn);
    }

    public void setBizTableConfigList(List bizTableConfigList) {
        this.bizTableConfigList = new ArrayList<>();
        if (bizTableConfigList != null) { // a tab read from JSON comes back as a BizTableConfig
            bizTableConfigList.forEach(c -> this.bizTableConfigList.add(c instanceof Map
                    ? new com.alibaba.fastjson.JSONObject((Map<String, Object>) c).toJavaObject(BizTableConfig.class) : (BizTableConfig) c));
        }
    }

    public BizTableConfig getBizTableConfig(Object tabKey) {
        return bizTableConfigList.stream().filter(c -> c.getTabKey() != null && c.getTabKey().equals(String.valueOf(tabKey))).findFirst().orElse(null);
    }

    public void addBizTableConfig(BizTableConfig bizTableConfig) {
        bizTableConfigList.add(bizTableConfig);
    }
}
