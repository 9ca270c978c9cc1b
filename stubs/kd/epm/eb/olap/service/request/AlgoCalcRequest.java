// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service.request;

import java.util.Map;

public class AlgoCalcRequest {

    public AlgoCalcRequest() {
    }

    public AlgoCalcRequest(Long modelId, Long dataSetId, Map sub, Object ruleDtos) {
    }
}
