// Stand-in, not the real class: only what this project calls; the entry configuration of an apply template (its
// columns, dimension keys, column indexes, entry table, ...) keeping what its builder (ApplyBillPluginUitl) puts, as a
// map of properties written to JSON and read back (the entry columns come back as the classes of their types).
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateBizRange;
import kd.epm.eb.common.applyTemplate.entity.subtotal.ApplyTemplateSubTotal;

@com.alibaba.fastjson.annotation.JSONType(includes = {"props"})
public class EntryTemplateConfig {

    private Map<String, Object> props = new java.util.LinkedHashMap<>();

    /** What the config keeps (written to and read from JSON as it is). */
    public Map<String, Object> getProps() {
        return props;
    }

    public void setProps(Map<String, Object> props) {
        this.props = props == null ? new java.util.LinkedHashMap<>() : new java.util.LinkedHashMap<>(props);
    }

    /** Keeps a property (what the module's config builder fills in). */
    public void put(String name, Object value) {
        props.put(name, value);
    }

    /** The kept property as that type (a value read from JSON converted to it); an empty collection or map when not kept. */
    @SuppressWarnings("unchecked")
    private <T> T prop(String name, java.lang.reflect.Type type) {
        Object value = props.get(name);
        if (type == null) {
            return (T) value;
        }
        if (value == null) {
            Class<?> raw = type instanceof Class ? (Class<?>) type : (Class<?>) ((java.lang.reflect.ParameterizedType) type).getRawType();
            value = List.class.isAssignableFrom(raw) ? new java.util.ArrayList<>() : Set.class.isAssignableFrom(raw) ? new java.util.LinkedHashSet<>()
                    : Map.class.isAssignableFrom(raw) ? new java.util.LinkedHashMap<>() : null;
            if (value == null) {
                return null;
            }
            props.put(name, value);
            return (T) value;
        }
        Object cast = com.alibaba.fastjson.util.TypeUtils.cast(value, type, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
        props.put(name, cast); // kept as read, so what a caller adds to a collection stays
        return (T) cast;
    }

    public List<String> getDimKeysList() {
        return prop("dimKeysList", new com.alibaba.fastjson.TypeReference<List<String>>() {}.getType());
    }

    public Map<String, String> selectColumnMapDimNum() {
        return prop("columnMapDimNum", new com.alibaba.fastjson.TypeReference<Map<String, String>>() {}.getType());
    }

    public Map<String, Integer> getColumnIndex() {
        return prop("columnIndex", new com.alibaba.fastjson.TypeReference<Map<String, Integer>>() {}.getType());
    }

    public java.util.Set<String> getAggKeys() {
        return prop("aggKeys", new com.alibaba.fastjson.TypeReference<java.util.Set<String>>() {}.getType());
    }

    public List<BaseColumn> getEntryColumns() {
        List<BaseColumn> columns = new java.util.ArrayList<>();
        Object kept = props.get("entryColumns");
        if (kept != null) {
            ((List<?>) kept).forEach(c -> columns.add(ColumnList.column(c)));
            props.put("entryColumns", columns);
        }
        return columns;
    }

    public Long getDatasetId() {
        return prop("datasetId", Long.class);
    }

    public String getUnit() {
        return prop("unit", String.class);
    }

    public Set<String> getCurrencyColumnKeys() {
        return prop("currencyColumnKeys", new com.alibaba.fastjson.TypeReference<Set<String>>() {}.getType());
    }

    public Set<String> getDetailAtColumn() {
        return prop("detailAtColumn", new com.alibaba.fastjson.TypeReference<Set<String>>() {}.getType());
    }

    public long getTemplateID() {
        Object v = prop("templateID", Long.class);
        return v == null ? 0L : (Long) v;
    }

    public Map<String, List<String>> getRowDimisionAutoUpdateColumnKeys() {
        return prop("rowDimisionAutoUpdateColumnKeys", new com.alibaba.fastjson.TypeReference<Map<String, List<String>>>() {}.getType());
    }

    public List<BaseColumn> selectEntryColumnsNoDimText() {
        List<BaseColumn> columns = new java.util.ArrayList<>(getEntryColumns());
        columns.removeIf(c -> c.getKey() != null && c.getKey().endsWith("_text"));
        return columns;
    }

    public String getSubtotalKey() {
        return prop("subtotalKey", String.class);
    }

    public Set<String> getModifKeys() {
        return prop("modifKeys", new com.alibaba.fastjson.TypeReference<Set<String>>() {}.getType());
    }

    public List<String> getRowDimNums() {
        return prop("rowDimNums", new com.alibaba.fastjson.TypeReference<List<String>>() {}.getType());
    }

    public List<String> getNotTreeDimKeys() {
        return prop("notTreeDimKeys", new com.alibaba.fastjson.TypeReference<List<String>>() {}.getType());
    }

    public String getName() {
        return prop("name", String.class);
    }

    public String getBusPlanDetailKey() {
        return prop("busPlanDetailKey", String.class);
    }

    public String getEntryTable() {
        return prop("entryTable", String.class);
    }

    public String getCombineDimensionKey() {
        return prop("combineDimensionKey", String.class);
    }

    public List<ApplyTemplateBizRange> getApplyTemplateBizRanges() {
        return prop("applyTemplateBizRanges", new com.alibaba.fastjson.TypeReference<List<ApplyTemplateBizRange>>() {}.getType());
    }

    public Map<String, String> getBizSumColumns() {
        return prop("bizSumColumns", new com.alibaba.fastjson.TypeReference<Map<String, String>>() {}.getType());
    }

    public String getBizPlanTabKey() {
        return prop("bizPlanTabKey", String.class);
    }

    public Map<String, List<String>> getBizplanTabKeyFieldsMap() {
        return prop("bizplanTabKeyFieldsMap", new com.alibaba.fastjson.TypeReference<Map<String, List<String>>>() {}.getType());
    }

    public String getNumber() {
        return prop("number", String.class);
    }

    public Map<String, String> getSplitSubKeyMap() {
        return prop("splitSubKeyMap", new com.alibaba.fastjson.TypeReference<Map<String, String>>() {}.getType());
    }

    public Map<String, BaseColumn> selectColumnMap() {
        Map<String, BaseColumn> map = new java.util.LinkedHashMap<>();
        getEntryColumns().forEach(c -> map.put(c.getKey(), c));
        return map;
    }

    public Map<String, String> getSplitColumnMap() {
        return prop("splitColumnMap", new com.alibaba.fastjson.TypeReference<Map<String, String>>() {}.getType());
    }

    public Object getOrgColumnKey() {
        return prop("orgColumnKey", null);
    }

    public Map getRefDimKeyMap() {
        return prop("refDimKeyMap", Map.class);
    }

    public void setSplitSubKeyMap(Map splitSubKeyMap) {
        put("splitSubKeyMap", splitSubKeyMap);
    }

    public void setSplitColumnMap(Map splitColumnMap) {
        put("splitColumnMap", splitColumnMap);
    }

    public void setSummaryDisplayKeys(Set summaryDisplayKeys) {
        put("summaryDisplayKeys", summaryDisplayKeys);
    }

    public void setApplyTemplateSubTotal(Object applyTemplateSubTotal) {
        put("applyTemplateSubTotal", applyTemplateSubTotal);
    }

    public Set<String> getColDimNums() {
        return prop("colDimNums", new com.alibaba.fastjson.TypeReference<Set<String>>() {}.getType());
    }

    public Map<String, Long> getHiddenDimMemMap() {
        return prop("hiddenDimMemMap", new com.alibaba.fastjson.TypeReference<Map<String, Long>>() {}.getType());
    }

    public String getBizDetailKey() {
        return prop("bizDetailKey", String.class);
    }

    public Long getModelId() {
        return prop("modelId", Long.class);
    }

    public Set<String> getSummaryDisplayKeys() {
        return prop("summaryDisplayKeys", new com.alibaba.fastjson.TypeReference<Set<String>>() {}.getType());
    }

    public ApplyTemplateSubTotal getApplyTemplateSubTotal() {
        return prop("applyTemplateSubTotal", ApplyTemplateSubTotal.class);
    }

    public java.util.Set<String> getAdjDetailDimNums() {
        return prop("adjDetailDimNums", new com.alibaba.fastjson.TypeReference<java.util.Set<String>>() {}.getType());
    }
}
