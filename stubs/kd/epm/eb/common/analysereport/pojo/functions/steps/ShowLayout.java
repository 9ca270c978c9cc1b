// Stand-in, not the real class: only what this project calls, with plain defaults; its step is the show layout.
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.util.List;
import java.util.Map;

public class ShowLayout extends FunctionStepData {

    public ShowLayout() {
    }

    public kd.epm.eb.common.analysereport.constants.FunctionStepEnum getStepType() {
        return kd.epm.eb.common.analysereport.constants.FunctionStepEnum.SHOWSETTING;
    }

    public int getShowAmount() {
        return 0;
    }

    public void check(StepCheckResult checkResult) {
    }

    public List<FieldLayout> getFieldLayoutList() {
        return null;
    }

    public Object getShowWay() {
        return null;
    }

    public void setFieldLayoutList(List fieldLayoutList) {
    }

    public Map<Long, Long> getMemberVarValViewIdMap() {
        return null;
    }

    public Map<Long, Long> getMemberVarValMap() {
        return null;
    }

    public Map<String, Long> getPageDimMembers() {
        return null;
    }

    public Map<String, Long> getPageDimMemberViewIds() {
        return null;
    }

    public Object getFillWay() {
        return null;
    }

    public void setShowAmount(Object integer) {
    }

    public void setShowWay(String string) {
    }

    public void setFillWay(String string) {
    }

    public void setFillWayText(String string) {
    }
}
