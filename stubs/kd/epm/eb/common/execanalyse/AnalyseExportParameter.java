// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.applybill.MemberShowType;

public class AnalyseExportParameter {

    public AnalyseExportParameter() {
    }

    public AnalyseExportParameter(Map map) {
    }

    public AnalyseExportParameter(Object queryParameter, Object schemeDimension, Object cache, Object showType, Object unitEnumByUnit, Object metricScale, String schemeName) {
    }

    public boolean isStop() {
        return false;
    }

    public AnalyseQueryParameter getQueryParameter() {
        return null;
    }

    public Object getTipMessages() {
        return null;
    }

    public SchemeDimension getSchemeDimension() {
        return null;
    }

    public int getMaxWindowRow() {
        return 0;
    }

    public String getSchemeName() {
        return null;
    }

    public boolean isSelExport() {
        return false;
    }

    public Map<String, Integer> getDataColMapping() {
        return null;
    }

    public MemberShowType getShowType() {
        return null;
    }

    public int getMetricScale() {
        return 0;
    }

    public UnitEnum getUnitEnum() {
        return null;
    }

    public List<Object[]> getSelExportData() {
        return null;
    }

    public Map<String, String> getPeriodRange() {
        return null;
    }

    public void setToReplaceQueryMembers(List toReplaceQueryMembers) {
    }

    public void setAllRowCount(int allRowCount) {
    }

    public void setSchemeName(Object object) {
    }

    public List<ExportRow> getExportRows() {
        return null;
    }

    public void setExportRowIndex(int value) {
    }

    public List<Integer> getEnableRowIndex() {
        return null;
    }

    public String getMainDimKey() {
        return null;
    }

    public Map<String, Integer> getFirstRowMemberSum() {
        return null;
    }

    public Map<String, List<String>> getDetailMemberMap() {
        return null;
    }

    public Map getFirstRowMemberMap() {
        return null;
    }

    public boolean isShowTotal() {
        return false;
    }

    public void setStop(boolean flag) {
    }

    public boolean isOverLimit() {
        return false;
    }

    public Object getExportRowIndex() {
        return null;
    }

    public void addExportRow(ExportRow row) {
    }

    public void increaseExportRowIndex() {
    }

    public void increaseRowIndex() {
    }

    public int getAllRowCount() {
        return 0;
    }

    public int getMaxExportRow() {
        return 0;
    }

    public int getExportTaskPercent() {
        return 0;
    }

    public void setExportTaskPercent(int curPercent) {
    }

    public int getRowIndex() {
        return 0;
    }

    public void setOverLimit(boolean flag) {
    }

    public void addTipMessage(Object object) {
    }

    public void setSelExport(boolean flag) {
    }

    public void setSelExportData(List selExportData) {
    }

    public void setShowTotal(boolean flag) {
    }

    public Object toMapValues() {
        return null;
    }
}
