// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.pojo;

import kd.epm.eb.common.permission.enums.PermGroupEnum;

public class PermCopyFormParam {

    public PermCopyFormParam() {
    }

    public void setPermGroup(PermGroupEnum permGroupEnum) {
    }

    public void setModelId(Long modelId) {
    }

    public void setSourceUserId(Long targetUId) {
    }

    public void setEbModel(Object oldEbModel) {
    }

    public PermGroupEnum getPermGroup() {
        return null;
    }

    public boolean isEbModel() {
        return false;
    }

    public Long getSourceUserId() {

        return null;
    }

    public Object getModelId() {
        return null;
    }
}
