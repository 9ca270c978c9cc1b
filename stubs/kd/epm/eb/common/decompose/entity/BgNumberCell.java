// Stand-in, not the real class: only what this project calls; a cell to write (data set, members by dimension, value).
package kd.epm.eb.common.decompose.entity;

import java.util.Map;

public class BgNumberCell {

    private Long datasetId;
    private Map memberMap;
    private Object value;

    public BgNumberCell() {
    }

    public BgNumberCell(Long datasetId, Map memberMap, Object change) {
        this.datasetId = datasetId;
        this.memberMap = memberMap;
        this.value = change;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map getMemberMap() {
        return memberMap;
    }

    public Object getValue() {
        return value;
    }
}
