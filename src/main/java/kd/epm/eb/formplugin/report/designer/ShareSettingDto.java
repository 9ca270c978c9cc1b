package kd.epm.eb.formplugin.report.designer;

import java.util.Map;

public class ShareSettingDto {

    public ShareSettingDto() {
    }

    public String getDataUnit() {
        return null;
    }

    public String getMemberShowType() {
        return null;
    }

    public Map<String, Integer> getMetricDisplay() {
        return null;
    }

    public String getHideEmptyDataRow() {
        return null;
    }

    public String getHideEmptyDatCol() {
        return null;
    }

    public Map<String, String> getDimVisible() {
        return null;
    }

    public void setMemberShowType(String string) {
    }

    public void setDataUnit(String string) {
    }

    public void setHideEmptyDataRow(String string) {
    }

    public void setHideEmptyDatCol(String string) {
    }

    public void setMetricDisplay(Object object) {
    }
}
