// Stand-in, not the real class: only what this project calls; it keeps what is set (amount, ways, field rows, page and
// variable members); its step is the show layout.
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.util.List;
import java.util.Map;

public class ShowLayout extends FunctionStepData {

    public ShowLayout() {
    }

    public kd.epm.eb.common.analysereport.constants.FunctionStepEnum getStepType() {
        return kd.epm.eb.common.analysereport.constants.FunctionStepEnum.SHOWSETTING;
    }

    private int showAmount;
    private String showWay;
    private String fillWay;
    private String fillWayText;
    private final List<FieldLayout> fieldLayoutList = new java.util.ArrayList<>();
    private final Map<Long, Long> memberVarValViewIdMap = new java.util.HashMap<>();
    private final Map<Long, Long> memberVarValMap = new java.util.HashMap<>();
    private final Map<String, Long> pageDimMembers = new java.util.HashMap<>();
    private final Map<String, Long> pageDimMemberViewIds = new java.util.HashMap<>();

    public int getShowAmount() {
        return showAmount;
    }

    public void check(StepCheckResult checkResult) {
    }

    public List<FieldLayout> getFieldLayoutList() {
        return fieldLayoutList;
    }

    public Object getShowWay() {
        return showWay;
    }

    public void setFieldLayoutList(List fieldLayoutList) {
        this.fieldLayoutList.clear();
        this.fieldLayoutList.addAll(fieldLayoutList);
    }

    public Map<Long, Long> getMemberVarValViewIdMap() {
        return memberVarValViewIdMap;
    }

    public Map<Long, Long> getMemberVarValMap() {
        return memberVarValMap;
    }

    public Map<String, Long> getPageDimMembers() {
        return pageDimMembers;
    }

    public Map<String, Long> getPageDimMemberViewIds() {
        return pageDimMemberViewIds;
    }

    public Object getFillWay() {
        return fillWay;
    }

    public void setShowAmount(Object showAmount) {
        this.showAmount = showAmount == null ? 0 : (Integer) showAmount;
    }

    public void setShowWay(String showWay) {
        this.showWay = showWay;
    }

    public void setFillWay(String fillWay) {
        this.fillWay = fillWay;
    }

    public void setFillWayText(String fillWayText) {
        this.fillWayText = fillWayText;
    }
}
