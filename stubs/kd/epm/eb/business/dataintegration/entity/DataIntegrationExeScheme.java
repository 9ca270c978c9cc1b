// Stand-in, not the real class: only what this project calls; keeps what is set and gives it back.
package kd.epm.eb.business.dataintegration.entity;

import kd.epm.eb.common.dataintegration.ExecuteSchemeNodeType;
import kd.epm.eb.common.utils.IDUtils;

/**
 * The full constructor keeps name's toString, stores rootId as parentId, converts non-null rootId
 * and bizModelId with IDUtils.toLong, and casts nodeType, throwing ClassCastException for other
 * types.
 */
public class DataIntegrationExeScheme {

    private long id;
    private String number;
    private String name;
    private Object type;
    private ExecuteSchemeNodeType nodeType;
    private Long parentId;
    private Long modelId;
    private Long bizModelId;

    public DataIntegrationExeScheme() {
    }

    public DataIntegrationExeScheme(long bizModelNodeId, String number, Object name, Object type, Object nodeType, Object rootId, Long modelId, Object bizModelId) {
        this.id = bizModelNodeId;
        this.number = number;
        this.name = name == null ? null : name.toString();
        this.type = type;
        this.nodeType = (ExecuteSchemeNodeType) nodeType;
        this.parentId = rootId == null ? null : IDUtils.toLong(rootId);
        this.modelId = modelId;
        this.bizModelId = bizModelId == null ? null : IDUtils.toLong(bizModelId);
    }

    public ExecuteSchemeNodeType getNodeType() {
        return nodeType;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Object getType() {
        return type;
    }

    public Long getModelId() {
        return modelId;
    }
}
