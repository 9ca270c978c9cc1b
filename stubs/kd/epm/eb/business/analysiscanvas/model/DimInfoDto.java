// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import java.util.Collection;
import java.util.Map;
import org.apache.commons.lang3.tuple.Pair;

public class DimInfoDto {

    public DimInfoDto() {
    }

    public Map<String, Long> getViewMap() {
        return null;
    }

    public Long getModelId() {
        return null;
    }

    public Long getDatasetId() {
        return null;
    }

    public Object getMemberInfo() {
        return null;
    }

    public Object getTemplateId() {
        return null;
    }

    public java.util.List<java.util.Map<String, String>> getMemberInfoList() {
        return null;
    }

    public Object getRowDimSet() {
        return null;
    }

    public String getDataUnit() {
        return null;
    }

    public Map<String, Pair<Boolean, String>> getUnitSetting() {
        return null;
    }

    public void setModelId(Long modelId) {
    }

    public void setDatasetId(Long datasetId) {
    }

    public void setTemplateId(Long templateId) {
    }

    public void setDataUnit(String dataUnit) {
    }

    public void setUnitSetting(Object unitSetting) {
    }

    public void setViewMap(Object dimensionViewByCell) {
    }

    public void setMemberInfoList(Object memberMapByRange) {
    }

    public void setMemberInfo(Object memberInfo) {
    }
}
