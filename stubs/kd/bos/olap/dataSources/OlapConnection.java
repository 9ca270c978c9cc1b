// Stand-in, not the real class: a connection of the OLAP stand-in: the model and data set whose cube it reaches.
package kd.bos.olap.dataSources;

public class OlapConnection {

    private Long modelId;
    private Long datasetId;

    public OlapConnection() {
    }

    public OlapConnection(Long modelId, Long datasetId) {
        this.modelId = modelId;
        this.datasetId = datasetId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    /**
     * Close does nothing in this stub; the real connection closes its link to the OLAP server.
     */
    public void Close() {
    }
}
