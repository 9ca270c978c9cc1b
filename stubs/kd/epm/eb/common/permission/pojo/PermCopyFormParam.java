// Stand-in, not the real class: only what this project calls; it keeps what is set (the copy form's parameter, sent as JSON).
package kd.epm.eb.common.permission.pojo;

import kd.epm.eb.common.permission.enums.PermGroupEnum;

public class PermCopyFormParam {

    private PermGroupEnum permGroup;
    private Long modelId;
    private Long sourceUserId;
    private boolean ebModel;

    public PermCopyFormParam() {
    }

    public void setPermGroup(PermGroupEnum permGroupEnum) {
        permGroup = permGroupEnum;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setSourceUserId(Long targetUId) {
        sourceUserId = targetUId;
    }

    public void setEbModel(Object oldEbModel) {
        ebModel = Boolean.TRUE.equals(oldEbModel);
    }

    public PermGroupEnum getPermGroup() {
        return permGroup;
    }

    public boolean isEbModel() {
        return ebModel;
    }

    public Long getSourceUserId() {

        return sourceUserId;
    }

    public Object getModelId() {
        return modelId;
    }
}
