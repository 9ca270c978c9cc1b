// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity;

import kd.epm.eb.common.dataintegration.ExecuteSchemeNodeType;

public class DataIntegrationExeScheme {

    public DataIntegrationExeScheme() {
    }

    public DataIntegrationExeScheme(long bizModelNodeId, String number, Object name, Object type, Object object, Object rootId, Long modelId, Object bizModelId) {
    }

    public ExecuteSchemeNodeType getNodeType() {
        return null;
    }

    public Long getBizModelId() {
        return null;
    }

    public long getId() {
        return 0L;
    }

    public Long getParentId() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }
}
