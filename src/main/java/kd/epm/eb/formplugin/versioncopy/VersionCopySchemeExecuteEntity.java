/*
 * Carries the parameters of one version-copy scheme run: source ("_1") and target ("_2") version
 * codes, names and ids; trial codes, names and ids for each side; data types, periods, business
 * model ids, org view, copy conditions, datasets, model id, and whether the source trial is a
 * leaf. It holds no logic. The two constructors fill different subsets and everything else comes
 * through setters, so unset references stay null and srcTrialIsLeaf stays false. Getters and
 * setters share list references with the caller rather than copying them.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.util.List;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

/**
 * 方案复制参数
 */
public class VersionCopySchemeExecuteEntity {
    /**
     * 复制数据类型
     */
    private List<String> dataType;
    /**
     * 复制周期
     */
    private List<String> period;
    /**
     * 业务模型id
     */
    private List<Long> businessModelId;
    /**
     * 复制版本1
     */
    private String version_1;
    /**
     * 复制版本1名称
     */
    private String versionName_1;

    /**
     * 复制版本2
     */
    private String version_2;
    /**
     * 复制版本2名称
     */
    private String versionName_2;
    /**
     * 复制试算 1
     */
    private List<String> trial_1;
    /**
     * 复制试算 2
     */
    private List<String> trial_2;
    /**
     * 复制试算1名称
     */
    private List<String> trialName_1;
    /**
     * 复制试算2名称
     */
    private List<String> trialName_2;
    /**
     * 复制试算1主键
     */
    private List<Long> trial_1_ids;
    /**
     * 复制试算2主键
     */
    private List<Long> trial_2_ids;
    /**
     * 复制条件
     */
    private List<VersionCopyConditionDto> versionCopyConditionDtoList;
    /**
     * 复制源版本ID
     */
    private Long version_1_id;
    /**
     * 目标版本ID
     */
    private Long version_2_id;
    /**
     * 模型ID
     */
    private Long modelId;
    /**
     * 组织视图
     */
    private Long orgView;
    /**
     * 数据集
     */
    private List<Dataset> dateSetList;
    /**
     * 源试算是否末级
     */
    private boolean srcTrialIsLeaf;

    /**
     * Leaves every reference field null and srcTrialIsLeaf false, for callers that fill the object
     * through setters.
     */
    public VersionCopySchemeExecuteEntity(){

    }

    /**
     * Fills data types, periods, version and trial codes, the leaf flag, business model ids and
     * org view; names, ids, conditions, model id and datasets stay null until set.
     */
    public VersionCopySchemeExecuteEntity(List<String> dataType, List<String> period, String version_1, String version_2,
                                          List<String> trial_1, List<String> trial_2, boolean srcTrialIsLeaf, List<Long> businessModelId, Long orgView) {
        this.dataType = dataType;
        this.period = period;
        this.version_1 = version_1;
        this.version_2 = version_2;
        this.trial_1 = trial_1;
        this.trial_2 = trial_2;
        this.srcTrialIsLeaf = srcTrialIsLeaf;
        this.businessModelId = businessModelId;
        this.orgView = orgView;
    }

    /**
     * @param businessModelId 业务模型id
     * @param version_1 版本1
     * @param version_2 版本2
     * @param trial_1 试算1
     * @param trial_2 试算2
     * @param versionCopyConditionDtoList 复制条件
     * @param orgView 组织视图ID
     * @param srcTrialIsLeaf 源试算是否末级
     */
    public VersionCopySchemeExecuteEntity(List<Long> businessModelId, String version_1, String version_2,
                                          List<String> trial_1, List<String> trial_2, List<VersionCopyConditionDto> versionCopyConditionDtoList,
                                          Long orgView, boolean srcTrialIsLeaf) {
        // Unlike the other constructor, this one takes copy conditions but no data types or
        // periods; those stay null, along with names, ids, model id and datasets.
        this.businessModelId = businessModelId;
        this.version_1 = version_1;
        this.version_2 = version_2;
        this.trial_1 = trial_1;
        this.trial_2 = trial_2;
        this.versionCopyConditionDtoList = versionCopyConditionDtoList;
        this.orgView = orgView;
        this.srcTrialIsLeaf = srcTrialIsLeaf;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this object.
     */
    public List<String> getDataType() {
        return dataType;
    }

    public void setDataType(List<String> dataType) {
        this.dataType = dataType;
    }

    public List<String> getPeriod() {
        return period;
    }

    public void setPeriod(List<String> period) {
        this.period = period;
    }

    /**
     * Source version code; its display name and id are held in separate fields and are not derived
     * from it.
     */
    public String getVersion_1() {
        return version_1;
    }

    public void setVersion_1(String version_1) {
        this.version_1 = version_1;
    }

    public String getVersion_2() {
        return version_2;
    }

    public void setVersion_2(String version_2) {
        this.version_2 = version_2;
    }

    public List<String> getTrial_1() {
        return trial_1;
    }

    public void setTrial_1(List<String> trial_1) {
        this.trial_1 = trial_1;
    }

    public List<String> getTrial_2() {
        return trial_2;
    }

    public void setTrial_2(List<String> trial_2) {
        this.trial_2 = trial_2;
    }

    public String getVersionName_1() {
        return versionName_1;
    }

    public void setVersionName_1(String versionName_1) {
        this.versionName_1 = versionName_1;
    }

    public String getVersionName_2() {
        return versionName_2;
    }

    public void setVersionName_2(String versionName_2) {
        this.versionName_2 = versionName_2;
    }

    public List<String> getTrialName_1() {
        return trialName_1;
    }

    public void setTrialName_1(List<String> trialName_1) {
        this.trialName_1 = trialName_1;
    }

    public List<String> getTrialName_2() {
        return trialName_2;
    }

    public void setTrialName_2(List<String> trialName_2) {
        this.trialName_2 = trialName_2;
    }

    /**
     * Neither constructor sets the version ids; they stay null until their setters are called.
     */
    public Long getVersion_1_id() {
        return version_1_id;
    }

    public void setVersion_1_id(Long version_1_id) {
        this.version_1_id = version_1_id;
    }

    public Long getVersion_2_id() {
        return version_2_id;
    }

    public void setVersion_2_id(Long version_2_id) {
        this.version_2_id = version_2_id;
    }

    /**
     * False when the no-argument constructor is used and the setter is not called.
     */
    public boolean isSrcTrialIsLeaf() {
        return srcTrialIsLeaf;
    }

    public void setSrcTrialIsLeaf(boolean srcTrialIsLeaf) {
        this.srcTrialIsLeaf = srcTrialIsLeaf;
    }

    /**
     * List of business model ids, set by both constructors.
     */
    public List<Long> getBusinessModelId() {
        return businessModelId;
    }

    public void setBusinessModelId(List<Long> businessModelId) {
        this.businessModelId = businessModelId;
    }

    /**
     * The model id is filled only by setModelId.
     */
    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * Trial primary keys are held apart from the trial code lists, and no constructor fills them;
     * nothing here checks that they line up with trial_1 or trial_2.
     */
    public List<Long> getTrial_1_ids() {
        return trial_1_ids;
    }

    public void setTrial_1_ids(List<Long> trial_1_ids) {
        this.trial_1_ids = trial_1_ids;
    }

    public List<Long> getTrial_2_ids() {
        return trial_2_ids;
    }

    public void setTrial_2_ids(List<Long> trial_2_ids) {
        this.trial_2_ids = trial_2_ids;
    }

    public Long getOrgView() {
        return orgView;
    }

    public void setOrgView(Long orgView) {
        this.orgView = orgView;
    }

    /**
     * Datasets are filled only by setDateSetList.
     */
    public List<Dataset> getDateSetList() {
        return dateSetList;
    }

    public void setDateSetList(List<Dataset> dateSetList) {
        this.dateSetList = dateSetList;
    }

    /**
     * Copy conditions come from the second constructor or from this field's setter.
     */
    public List<VersionCopyConditionDto> getVersionCopyConditionDtoList() {
        return versionCopyConditionDtoList;
    }

    public void setVersionCopyConditionDtoList(List<VersionCopyConditionDto> versionCopyConditionDtoList) {
        this.versionCopyConditionDtoList = versionCopyConditionDtoList;
    }

    /**
     * Prints every field: lists use their own toString, string fields are wrapped in single
     * quotes, and a null prints as null.
     */
    @Override
    public String toString() {
        return "VersionCopySchemeExecuteEntity{" +
                "dataType=" + dataType +
                ", period=" + period +
                ", businessModelId=" + businessModelId +
                ", version_1='" + version_1 + '\'' +
                ", versionName_1='" + versionName_1 + '\'' +
                ", version_2='" + version_2 + '\'' +
                ", versionName_2='" + versionName_2 + '\'' +
                ", trial_1=" + trial_1 +
                ", trial_2=" + trial_2 +
                ", trialName_1=" + trialName_1 +
                ", trialName_2=" + trialName_2 +
                ", trial_1_ids=" + trial_1_ids +
                ", trial_2_ids=" + trial_2_ids +
                ", versionCopyConditionDtoList=" + versionCopyConditionDtoList +
                ", version_1_id=" + version_1_id +
                ", version_2_id=" + version_2_id +
                ", modelId=" + modelId +
                ", orgView=" + orgView +
                ", dateSetList=" + dateSetList +
                ", srcTrialIsLeaf=" + srcTrialIsLeaf +
                '}';
    }
}
