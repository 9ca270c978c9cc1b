// Stand-in, not the real class: only what this project calls, a plain data holder (setters for RuleService.listRule).
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.algo.olap.LeafFeature;

public class RuleDto {

    private Long id;
    private Map<String, Long> viewMap;
    private Map<String, Set<String>> leftMembers;
    private Long mainDimensionId;
    private boolean leftMainMemContainCtControl;
    private String number;
    private String name;
    private boolean status;
    private Long dataSetId;
    private String formulaString;
    private Long bizCtrlRangeId;
    private Map<?, ?> rightPageMembers;
    private LeafFeature leafFeature;
    private Long modelId;
    private Object newLeafFeature;
    private java.util.Map<String, java.util.Map<String, java.util.Set<String>>> rightMembers;
    private Object useScope;
    private java.util.List<RuleRightItemDto> ruleRightItemDto;
    private java.util.Map<String, Integer> offsetMap;

    public Long getId() {
        return id;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public RuleDto setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
        return this;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public Long getMainDimensionId() {
        return mainDimensionId;
    }

    public boolean isLeftMainMemContainCtControl() {
        return leftMainMemContainCtControl;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public RuleDto setName(String name) {
        this.name = name;
        return this;
    }

    public boolean getStatus() {
        return status;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public Map<?, ?> getRightPageMembers() {
        return rightPageMembers;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public Long getModelId() {
        return modelId;
    }

    public RuleDto setDataSetId(Long datasetId) {
        this.dataSetId = datasetId;
        return this;
    }

    public Object getNewLeafFeature() {
        return newLeafFeature;
    }

    public java.util.Map<String, java.util.Map<String, java.util.Set<String>>> getRightMembers() {
        return rightMembers;
    }

    public Object getUseScope() {
        return useScope;
    }

    public java.util.List<RuleRightItemDto> getRuleRightItemDto() {
        return ruleRightItemDto;
    }

    public java.util.Map<String, Integer> getOffsetMap() {
        return offsetMap;
    }

    public RuleDto setStatus(boolean status) {
        this.status = status;
        return this;
    }

    public RuleDto setRule(Long id, String number, Long modelId, Long bizCtrlRangeId, Long mainDimensionId, String formulaString, LeafFeature leafFeature) {
        this.id = id;
        this.number = number;
        this.modelId = modelId;
        this.bizCtrlRangeId = bizCtrlRangeId;
        this.mainDimensionId = mainDimensionId;
        this.formulaString = formulaString;
        this.leafFeature = leafFeature;
        return this;
    }

    public RuleDto setMembers(Map<String, Set<String>> leftMembers, java.util.Map<String, java.util.Map<String, java.util.Set<String>>> rightMembers) {
        this.leftMembers = leftMembers;
        this.rightMembers = rightMembers;
        return this;
    }
}
