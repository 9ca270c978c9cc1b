package kd.epm.eb.formplugin.report.mob;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class MobMoreItemEntry {

    public MobMoreItemEntry() {
    }

    public void setDefaultUnit(String dataUnitStr) {
    }

    public void setModelId(Long modelId) {
    }

    public void setDefaultMemberMap(Map defaultMemberMap) {
    }

    public void setPageDimMembers(Map pageDimMembers) {
    }

    public void setPageDimMemberTreeModelMap(Map pageDimMemberTreeModelMap) {
    }

    public void setPageDimNumbers(List pageDimNumbers) {
    }

    public void setDataSetId(Long datasetId) {
    }

    public void setOrgId(Long approveOrgId) {
    }

    public void setOrgViewId(Long orgViewId) {
    }

    public void setPeriodId(Long periodId) {
    }

    public void setVersionId(Long versioinId) {
    }

    public void setDataTypeId(Long dataTypeId) {
    }

    public void setDimemsionViews(Map dimemsionViews) {
    }

    public Map getDefaultMemberMap() {
        return null;
    }

    public Object getModelId() {
        return null;
    }

    public List<String> getPageDimNumbers() {
        return null;
    }

    public Object getDataTypeId() {
        return null;
    }

    public Object getVersionId() {
        return null;
    }

    public Object getPeriodId() {
        return null;
    }

    public Object getOrgId() {
        return null;
    }

    public Object getDefaultUnit() {
        return null;
    }

    public Long getOrgViewId() {
        return null;
    }

    public Map<String, Long> getDimemsionViews() {
        return null;
    }

    public Map<String, Set<Long>> getPageDimMembers() {
        return null;
    }
}
