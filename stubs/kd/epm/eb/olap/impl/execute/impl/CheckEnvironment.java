// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.execute.impl;

import java.util.List;
import java.util.Map;

public class CheckEnvironment {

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
        return null;
    }

    public java.util.Map<String, Integer> getMemberAggTypeMap() {
        return null;
    }

    public List<String> getHasPeriodShiftMemberSet() {
        return null;
    }

    public java.util.Set<String> getRightMemberKeys() {
        return null;
    }

    public boolean isIfHasNotParam() {
        return false;
    }
}
