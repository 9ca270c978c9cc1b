/*
 * Holds the mutable context of a rule batch page: the model id, paired current and "old" values
 * for main view, dimension, execute range and left dataset, and also a tab key, a list of rule ids
 * and a list of selected row ids. The hand-written setters return this, so calls can be chained,
 * while the two main view id fields get Lombok-generated accessors.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 页面上下文
 */
public class RuleBatchPageContextPojo {

    /**
     * Unlike the other fields, the accessors here are generated by Lombok from the annotations
     * rather than written out below.
     */
    @Getter
    @Setter
    private Long mainViewId;
    /**
     * This holds the main view id from before a change, kept next to mainViewId so that the two
     * can be compared.
     */
    @Getter
    @Setter
    private Long oldMainViewId;
    /**
     * Every other setter also returns this object, so one expression can fill several fields.
     */
    private Long modelIdLong;

    /*** 业务规则——界面属性——维度 */
    private String dimensionNumberString;

    /** 业务规则——界面属性——维度（原维度） */
    private String oldDimensionNumberString;

    /*** 业务规则——界面属性——是否来自新表单 */
    private Boolean fromNewEbFormBoolean;

    /*** 业务规则——界面属性——数据展现类型 */
    private String showTypeEnumNameString;

    /*** 执行范围 */
    private String executerangeString;

    //保存前的执行范围
    private String oldExecuterangeString;

    /*** 左数据集编号 */
    private String leftdatasetNumberString;

    /*** 左数据集编号 （原数据集编号）*/
    private String oldLeftdatasetNumberString;

    /**
     * This holds a tab key as a plain string; nothing in this class checks it against any tab.
     */
    private String tabKeyString;

    /**
     * The list is stored and returned as the same object, with no copy, so changes made through
     * either reference are seen by both.
     */
    private List<Long> releaseRuleIdLongList;

    /**
     * The row ids are held as strings, whereas the rule ids in the list above are Long values.
     */
    private List<String> selectRowIdStringList;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    /**
     * This returns this object so that calls can be chained, for example new
     * RuleBatchPageContextPojo().setModelIdLong(id).setTabKeyString(key).
     */
    public RuleBatchPageContextPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public RuleBatchPageContextPojo setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
        return this;
    }

    public String getOldDimensionNumberString() {
        return oldDimensionNumberString;
    }

    public RuleBatchPageContextPojo setOldDimensionNumberString(String oldDimensionNumberString) {
        this.oldDimensionNumberString = oldDimensionNumberString;
        return this;
    }

    public Boolean getFromNewEbFormBoolean() {
        return fromNewEbFormBoolean;
    }

    public RuleBatchPageContextPojo setFromNewEbFormBoolean(Boolean fromNewEbFormBoolean) {
        this.fromNewEbFormBoolean = fromNewEbFormBoolean;
        return this;
    }

    public String getShowTypeEnumNameString() {
        return showTypeEnumNameString;
    }

    public RuleBatchPageContextPojo setShowTypeEnumNameString(String showTypeEnumNameString) {
        this.showTypeEnumNameString = showTypeEnumNameString;
        return this;
    }

    public String getExecuterangeString() {
        return executerangeString;
    }

    public RuleBatchPageContextPojo setExecuterangeString(String executerangeString) {
        this.executerangeString = executerangeString;
        return this;
    }

    public String getOldExecuterangeString() {
        return oldExecuterangeString;
    }

    public RuleBatchPageContextPojo setOldExecuterangeString(String oldExecuterangeString) {
        this.oldExecuterangeString = oldExecuterangeString;
        return this;
    }

    public String getLeftdatasetNumberString() {
        return leftdatasetNumberString;
    }

    public RuleBatchPageContextPojo setLeftdatasetNumberString(String leftdatasetNumberString) {
        this.leftdatasetNumberString = leftdatasetNumberString;
        return this;
    }

    public String getOldLeftdatasetNumberString() {
        return oldLeftdatasetNumberString;
    }

    public RuleBatchPageContextPojo setOldLeftdatasetNumberString(String oldLeftdatasetNumberString) {
        this.oldLeftdatasetNumberString = oldLeftdatasetNumberString;
        return this;
    }

    public String getTabKeyString() {
        return tabKeyString;
    }

    public RuleBatchPageContextPojo setTabKeyString(String tabKeyString) {
        this.tabKeyString = tabKeyString;
        return this;
    }

    public List<Long> getReleaseRuleIdLongList() {
        return releaseRuleIdLongList;
    }

    public RuleBatchPageContextPojo setReleaseRuleIdLongList(List<Long> releaseRuleIdLongList) {
        this.releaseRuleIdLongList = releaseRuleIdLongList;
        return this;
    }

    public List<String> getSelectRowIdStringList() {
        return selectRowIdStringList;
    }

    public RuleBatchPageContextPojo setSelectRowIdStringList(List<String> selectRowIdStringList) {
        this.selectRowIdStringList = selectRowIdStringList;
        return this;
    }
}
