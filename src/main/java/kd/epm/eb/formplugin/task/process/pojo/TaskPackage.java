package kd.epm.eb.formplugin.task.process.pojo;

import java.io.Serializable;

/**
 * A task package (eb_tasklist) as the task monitor needs it: its business model and org view decide
 * which orgs its tasks run on.
 */
public class TaskPackage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * getSelTaskPackage keys packages by this id. Every task of the package loaded with it holds
     * this same instance.
     */
    private Long id;
    private String name;
    private Long bizModelId;
    private Long orgViewId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }
}
