// Stand-in, not the real class: only what this project calls, with plain defaults; keeps the model, data set and the
// members to read per dimension (what the OLAP stand-in's OlapManager/OlapCommService read).
package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

public class QueryRequest {

    private Long modelId;
    private Long datasetId;
    private Map memberMap;

    public QueryRequest() {
    }

    public QueryRequest(Long modelId, Long dataSetId, Map selectCells) {
        this.modelId = modelId;
        this.datasetId = dataSetId;
        this.memberMap = selectCells;
    }

    public QueryRequest(Long modelId, Long datasetId, Map dimensionView, Map allDimMembers, ArrayList dimNumbers) {
        this(modelId, datasetId, allDimMembers);
    }

    public QueryRequest(Object id, long srcDatasetId, Map queryMemberMap) {
        this(id instanceof Number ? Long.valueOf(((Number) id).longValue()) : null, Long.valueOf(srcDatasetId), queryMemberMap);
    }

    public QueryRequest(Long modelId, Long datasetId, Object dimensionView, Map memberInfo, LinkedList dimNumbers) {
        this(modelId, datasetId, memberInfo);
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    /** Dimension number → the member numbers to read (a collection, an array or one number). */
    public Map getMemberMap() {
        return memberMap;
    }

    public Options getOptions() {
        return null;
    }

    public void setOptions(Options options) {
    }
}
