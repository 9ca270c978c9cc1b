// Stand-in, not the real class: only what this project calls; keeps what is set (the data map, member list and dimension
// index of the constructor too); a load clears all unless told otherwise, and the whole grid only when it is not a load
// under a row of the same dimension (canClearAll).
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;

public class LoadRowParameter {

    private Map<String, Object[]> analyseDataMap;
    private List<String> memberList;
    private int dimIndex;
    private boolean expand;
    private boolean sameDim;
    private boolean clearAll = true;
    private boolean loadMore;

    public LoadRowParameter() {
    }

    public LoadRowParameter(Object analyseDataMap, Object memberList, int value) {
        this.analyseDataMap = (Map<String, Object[]>) analyseDataMap;
        this.memberList = (List<String>) memberList;
        this.dimIndex = value;
    }

    public void setExpand(boolean isExpand) {
        expand = isExpand;
    }

    public void setSameDim(boolean isSameDim) {
        sameDim = isSameDim;
    }

    public boolean getExpand() {
        return expand;
    }

    public void setClearAll(boolean isClearAll) {
        clearAll = isClearAll;
    }

    public void setLoadMore(boolean isLoadMore) {
        loadMore = isLoadMore;
    }

    public Map<String, Object[]> getAnalyseDataMap() {
        return analyseDataMap;
    }

    public Boolean getClearAll() {
        return clearAll;
    }

    public boolean canClearAll() {
        return clearAll && !sameDim;
    }

    public List<String> getMemberList() {
        return memberList;
    }

    public int getDimIndex() {
        return dimIndex;
    }

    public boolean getSameDim() {
        return sameDim;
    }

    public boolean getLoadMore() {
        return loadMore;
    }
}
