// Stand-in, not the real class: only what this project calls; a holder of the check's results (empty until an
// expression's check adds to them).
package kd.epm.eb.olap.impl.execute.impl;

import java.util.List;
import java.util.Map;

public class CheckEnvironment {

    private final java.util.Map<String, String> funKeyRefMemKeyMap = new java.util.HashMap<>();
    private final java.util.Map<String, Integer> memberAggTypeMap = new java.util.HashMap<>();
    private final List<String> hasPeriodShiftMemberSet = new java.util.ArrayList<>();
    private final java.util.Set<String> rightMemberKeys = new java.util.LinkedHashSet<>();

    public CheckEnvironment() {
    }

    public void setModelId(Long modelId) {
    }

    public void setMainDimNumber(String dimensionNumber) {
    }

    public void setDataSetId(Long leftDataSetId) {
    }

    public void setFormulaPojoMap(Map formulaPojoMap) {
    }

    public void setFunctionMap(Map functionMap) {
    }

    public java.util.Map<String, String> getFunKeyRefMemKeyMap() {
        return funKeyRefMemKeyMap;
    }

    public java.util.Map<String, Integer> getMemberAggTypeMap() {
        return memberAggTypeMap;
    }

    public List<String> getHasPeriodShiftMemberSet() {
        return hasPeriodShiftMemberSet;
    }

    public java.util.Set<String> getRightMemberKeys() {
        return rightMemberKeys;
    }

    public boolean isIfHasNotParam() {
        return false;
    }
}
