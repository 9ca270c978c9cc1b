/*
 * Holds the context of a mobile report item as plain state: the model, data set, organisation and
 * its view, period, version and data type ids, a default unit string, default member ids keyed by
 * string, page dimension numbers with their member id sets, and a view id per dimension key. Each
 * setter stores the reference it is given without copying, so later changes to a passed map or
 * list show through the getters. There is no logic or validation, and each field stays null until
 * its setter runs.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class MobMoreItemEntry {

    private String defaultUnit;

    private Long modelId;

    /**
     * Maps a string key to a Long id; setDefaultMemberMap takes a raw Map and stores it as this
     * typed field.
     */
    private Map<String, Long> defaultMemberMap;

    /**
     * Per string key, the set of member ids for that page dimension; their order depends on the
     * Set implementation the caller passes.
     */
    private Map<String, Set<Long>> pageDimMembers;

    private Map pageDimMemberTreeModelMap;

    /**
     * Page dimension numbers in the caller's order; getPageDimNumbers returns this same list.
     */
    private List<String> pageDimNumbers;

    private Long dataSetId;

    private Long orgId;

    private Long orgViewId;

    private Long periodId;

    private Long versionId;

    private Long dataTypeId;

    /**
     * A Long view id per string key; the accessors keep the field's spelling, getDimemsionViews
     * and setDimemsionViews.
     */
    private Map<String, Long> dimemsionViews;

    public MobMoreItemEntry() {
    }

    public void setDefaultUnit(String dataUnitStr) {
        this.defaultUnit = dataUnitStr;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setDefaultMemberMap(Map defaultMemberMap) {
        this.defaultMemberMap = defaultMemberMap;
    }

    public void setPageDimMembers(Map pageDimMembers) {
        this.pageDimMembers = pageDimMembers;
    }

    public void setPageDimMemberTreeModelMap(Map pageDimMemberTreeModelMap) {
        this.pageDimMemberTreeModelMap = pageDimMemberTreeModelMap;
    }

    public void setPageDimNumbers(List pageDimNumbers) {
        this.pageDimNumbers = pageDimNumbers;
    }

    public void setDataSetId(Long datasetId) {
        this.dataSetId = datasetId;
    }

    public void setOrgId(Long approveOrgId) {
        this.orgId = approveOrgId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setVersionId(Long versioinId) {
        this.versionId = versioinId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public void setDimemsionViews(Map dimemsionViews) {
        this.dimemsionViews = dimemsionViews;
    }

    public Map<String, Long> getDefaultMemberMap() {
        return defaultMemberMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public List<String> getPageDimNumbers() {
        return pageDimNumbers;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getDefaultUnit() {
        return defaultUnit;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    public Map<String, Set<Long>> getPageDimMembers() {
        return pageDimMembers;
    }
}
