/*
 * Carries a report's display settings as plain values: how members are shown, the data unit,
 * whether empty data rows and columns are hidden (kept as strings), an integer display value per
 * metric key, and a visibility value per dimension key.
 */
package kd.epm.eb.formplugin.report.designer;

import java.util.Map;

public class ShareSettingDto {

    private String memberShowType;

    private String dataUnit;

    private String hideEmptyDataRow;

    private String hideEmptyDatCol;

    /**
     * Null until setMetricDisplay is called, unlike dimVisible, so readers must check it for null.
     */
    private Map<String, Integer> metricDisplay;

    /**
     * Starts as an empty map and has no setter; entries are added through the map that
     * getDimVisible returns, which is this same field.
     */
    private Map<String, String> dimVisible = new java.util.HashMap<>(16);

    public ShareSettingDto() {
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public String getMemberShowType() {
        return memberShowType;
    }

    public Map<String, Integer> getMetricDisplay() {
        return metricDisplay;
    }

    public String getHideEmptyDataRow() {
        return hideEmptyDataRow;
    }

    public String getHideEmptyDatCol() {
        return hideEmptyDatCol;
    }

    public Map<String, String> getDimVisible() {
        return dimVisible;
    }

    public void setMemberShowType(String memberShowType) {
        this.memberShowType = memberShowType;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    public void setHideEmptyDataRow(String hideEmptyDataRow) {
        this.hideEmptyDataRow = hideEmptyDataRow;
    }

    public void setHideEmptyDatCol(String hideEmptyDatCol) {
        this.hideEmptyDatCol = hideEmptyDatCol;
    }

    public void setMetricDisplay(Map<String,Integer> metricDisplay) {
        this.metricDisplay = metricDisplay;
    }
}
