// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SplitRowData {

    public SplitRowData() {
    }

    public Map<String, Map<Long, SplitedDataInfo>> getSplitedRows() {
        return null;
    }

    public List<String> getNotDetailDimColumn() {
        return null;
    }

    public Map<String, BigDecimal> getSubData() {
        return null;
    }

    public SplitedDataInfo getSplitedData() {
        return null;
    }

    public void setSubData(Map subData) {
    }

    public void setNotDetailDimColumn(List notDetailDim) {
    }

    public String getCurrentFocusSplitDim() {
        return null;
    }

    public String getCurrentSplitDim() {
        return null;
    }

    public String getPreSplitDim(Object focusDim) {
        return null;
    }

    public String getNextSplitDim(String currentFocusSplitDim) {
        return null;
    }

    public Set<Long> selectPreSplitRowIdOnCurrentDim(Long currentSplitRowId) {
        return null;
    }

    public void setCurrentSplitDim(Object currentSplitDim) {
    }

    public void setCurrentFocusSplitDim(Object currentFocusSplitDim) {
    }
}
