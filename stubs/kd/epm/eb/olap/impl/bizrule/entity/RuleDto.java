// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.algo.olap.LeafFeature;

public class RuleDto {

    public Object getId() {
        return null;
    }

    public Map<String, Long> getViewMap() {
        return null;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return null;
    }

    public Long getMainDimensionId() {
        return null;
    }

    public boolean isLeftMainMemContainCtControl() {
        return false;
    }

    public Object getNumber() {
        return null;
    }

    public boolean getStatus() {
        return false;
    }

    public Long getDataSetId() {
        return null;
    }

    public String getFormulaString() {
        return null;
    }

    public Long getBizCtrlRangeId() {
        return null;
    }

    public Map<?, ?> getRightPageMembers() {
        return null;
    }

    public LeafFeature getLeafFeature() {
        return null;
    }

    public Long getModelId() {
        return null;
    }

    public void setDataSetId(Object datasetId) {
    }
}
