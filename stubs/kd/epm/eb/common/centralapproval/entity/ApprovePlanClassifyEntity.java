// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval.entity;

import java.util.List;

public class ApprovePlanClassifyEntity {

    public ApprovePlanClassifyEntity() {
    }

    public Long getId() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Long getParentId() {
        return null;
    }

    /**
     * Setters drop their values and getters give null here, unlike the real entity.
     */
    public void setId(Object longValue) {
    }

    public void setModelId(Object longValue) {
    }

    public void setName(Object string) {
    }

    public void setNumber(Object string) {
    }

    public void setParentId(Object longValue) {
    }

    public List<ApprovePlanClassifyEntity> getChildren() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public Object getModelId() {
        return null;
    }
}
