// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

public class QueryRequest {

    public QueryRequest() {
    }

    public QueryRequest(Long modelId, Long dataSetId, Map selectCells) {
    }

    public QueryRequest(Long modelId, Long datasetId, Map dimensionView, Map allDimMembers, ArrayList arrayList) {
    }

    public QueryRequest(Object id, long srcDatasetId, Map queryMemberMap) {
    }

    public QueryRequest(Long modelId, Long datasetId, Object object, Map memberInfo, LinkedList linkedList) {
    }

    public Options getOptions() {
        return null;
    }

    public void setOptions(Options options) {
    }
}
