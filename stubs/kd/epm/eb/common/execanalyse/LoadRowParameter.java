// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;

public class LoadRowParameter {

    public LoadRowParameter() {
    }

    public LoadRowParameter(Object analyseDataMap, Object object, int value) {
    }

    public void setExpand(boolean isExpand) {
    }

    public void setSameDim(boolean isSameDim) {
    }

    public boolean getExpand() {
        return false;
    }

    public void setClearAll(boolean flag) {
    }

    public void setLoadMore(boolean flag) {
    }

    public Map<String, Object[]> getAnalyseDataMap() {
        return null;
    }

    public Boolean getClearAll() {
        return null;
    }

    public boolean canClearAll() {
        return false;
    }

    public List<String> getMemberList() {
        return null;
    }

    public int getDimIndex() {
        return 0;
    }

    public boolean getSameDim() {
        return false;
    }

    public boolean getLoadMore() {
        return false;
    }
}
