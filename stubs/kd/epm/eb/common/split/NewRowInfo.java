// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.split;

import java.util.Map;

public class NewRowInfo {

    public NewRowInfo() {
    }

    public NewRowInfo(Long refSplitRowId, Long preSplitRowId, Object templateNumber, Object status) {
    }

    public String getTemplateNumber() {
        return null;
    }

    public Object getStatus() {
        return null;
    }

    public Long getRefLevelOneSplitRowId() {
        return null;
    }

    public Map<String, Long> getRowDimMembIds() {
        return null;
    }

    public Long getPreSplitRowId() {
        return null;
    }

    public void setStatus(Object status) {
    }

    public void setRowDimMembIds(Object rowDimMembIds) {
    }
}
