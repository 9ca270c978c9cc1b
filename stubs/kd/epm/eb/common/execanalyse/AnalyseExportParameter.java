// Stand-in, not the real class: only what this project calls; keeps what is set (toMapValues gives it as the job's map, serialized to
// Base64 under "values" as a job's params are text, the Map constructor takes it back); the row lists and maps are mutable; the sheet row of the next data row starts at 5; the main dimension is the first row dimension; an xlsx sheet's rows are the limit.
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.applybill.MemberShowType;

public class AnalyseExportParameter implements java.io.Serializable {

    /** What is set, by property name. */
    private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    public AnalyseExportParameter() {
    }

    public AnalyseExportParameter(Map mapValues) {
        Object serialized = mapValues.get("values");
        values.putAll(serialized instanceof String ? kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64((String) serialized) : mapValues);
    }

    public AnalyseExportParameter(Object queryParameter, Object schemeDimension, Object cache, Object showType, Object unitEnumByUnit, Object metricScale, String schemeName) {
        values.put("queryParameter", queryParameter);
        values.put("schemeDimension", schemeDimension);
        values.put("cache", cache);
        values.put("showType", showType);
        values.put("unitEnum", unitEnumByUnit);
        values.put("metricScale", metricScale);
        values.put("schemeName", schemeName);
    }

    public boolean isStop() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("stop"), false);
    }

    public AnalyseQueryParameter getQueryParameter() {
        return (AnalyseQueryParameter) values.get("queryParameter");
    }

    public Object getTipMessages() {
        return (java.util.List) values.computeIfAbsent("tipMessages", k -> new java.util.ArrayList<>());
    }

    public SchemeDimension getSchemeDimension() {
        return (SchemeDimension) values.get("schemeDimension");
    }

    public int getMaxWindowRow() {
        return 1000;
    }

    public String getSchemeName() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("schemeName"));
    }

    public boolean isSelExport() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("selExport"), false);
    }

    public Map<String, Integer> getDataColMapping() {
        return (java.util.Map) values.computeIfAbsent("dataColMapping", k -> new java.util.LinkedHashMap<>());
    }

    public MemberShowType getShowType() {
        return (MemberShowType) values.get("showType");
    }

    public int getMetricScale() {
        return kd.epm.eb.common.utils.convert.Convert.toInt(values.get("metricScale"));
    }

    public UnitEnum getUnitEnum() {
        return (UnitEnum) values.get("unitEnum");
    }

    public List<Object[]> getSelExportData() {
        return (List<Object[]>) values.get("selExportData");
    }

    public Map<String, String> getPeriodRange() {
        return (java.util.Map) values.computeIfAbsent("periodRange", k -> new java.util.LinkedHashMap<>());
    }

    public void setToReplaceQueryMembers(List toReplaceQueryMembers) {
        values.put("toReplaceQueryMembers", toReplaceQueryMembers);
    }

    public void setAllRowCount(int allRowCount) {
        values.put("allRowCount", allRowCount);
    }

    public void setSchemeName(Object schemeName) {
        values.put("schemeName", schemeName);
    }

    public List<ExportRow> getExportRows() {
        return (java.util.List) values.computeIfAbsent("exportRows", k -> new java.util.ArrayList<>());
    }

    public void setExportRowIndex(int value) {
        values.put("exportRowIndex", value);
    }

    public List<Integer> getEnableRowIndex() {
        return (java.util.List) values.computeIfAbsent("enableRowIndex", k -> new java.util.ArrayList<>());
    }

    public String getMainDimKey() {
        return getQueryParameter().getRowDimKeys().get(0);
    }

    public Map<String, Integer> getFirstRowMemberSum() {
        return (java.util.Map) values.computeIfAbsent("firstRowMemberSum", k -> new java.util.LinkedHashMap<>());
    }

    public Map<String, List<String>> getDetailMemberMap() {
        return (java.util.Map) values.computeIfAbsent("detailMemberMap", k -> new java.util.LinkedHashMap<>());
    }

    public Map getFirstRowMemberMap() {
        return (java.util.Map) values.computeIfAbsent("firstRowMemberMap", k -> new java.util.LinkedHashMap<>());
    }

    public boolean isShowTotal() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("showTotal"), false);
    }

    public void setStop(boolean stop) {
        values.put("stop", stop);
    }

    public boolean isOverLimit() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("overLimit"), false);
    }

    public Object getExportRowIndex() {
        return kd.epm.eb.common.utils.convert.Convert.toInt(values.get("exportRowIndex"));
    }

    public void addExportRow(ExportRow row) {
        getExportRows().add(row);
    }

    public void increaseExportRowIndex() {
        values.put("exportRowIndex", kd.epm.eb.common.utils.convert.Convert.toInt(values.get("exportRowIndex")) + 1);
    }

    public void increaseRowIndex() {
        values.put("rowIndex", getRowIndex() + 1);
    }

    public int getAllRowCount() {
        return kd.epm.eb.common.utils.convert.Convert.toInt(values.get("allRowCount"));
    }

    public int getMaxExportRow() {
        return org.apache.poi.ss.SpreadsheetVersion.EXCEL2007.getMaxRows();
    }

    public int getExportTaskPercent() {
        return kd.epm.eb.common.utils.convert.Convert.toInt(values.get("exportTaskPercent"));
    }

    public void setExportTaskPercent(int curPercent) {
        values.put("exportTaskPercent", curPercent);
    }

    public int getRowIndex() {
        return kd.epm.eb.common.utils.convert.Convert.toInt(values.getOrDefault("rowIndex", 5)); // data rows follow the title rows 3-4
    }

    public void setOverLimit(boolean overLimit) {
        values.put("overLimit", overLimit);
    }

    public void addTipMessage(Object tipMessage) {
        ((java.util.List<Object>) getTipMessages()).add(tipMessage);
    }

    public void setSelExport(boolean selExport) {
        values.put("selExport", selExport);
    }

    public void setSelExportData(List selExportData) {
        values.put("selExportData", selExportData);
    }

    public void setShowTotal(boolean showTotal) {
        values.put("showTotal", showTotal);
    }

    public Object toMapValues() {
        Map<String, Object> mapValues = new java.util.HashMap<>();
        mapValues.put("values", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(new java.util.LinkedHashMap<>(values)));
        return mapValues;
    }
}
