// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.eventbus.event;

import java.util.Map;

public class DataSetAddDimEvent {

    public DataSetAddDimEvent() {
    }

    public void setDataSetId(Long datasetId) {
    }

    public void setModelId(Long modelId) {
    }

    public void setDims(Map dims) {
    }
}
