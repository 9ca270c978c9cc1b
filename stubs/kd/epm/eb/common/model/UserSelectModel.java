// Stand-in, not the real class: only what this project calls; the model and business model a user last chose.
package kd.epm.eb.common.model;

public class UserSelectModel {

    private final Long model;
    private final Long bizModelId;

    public UserSelectModel(Long model, Long bizModelId) {
        this.model = model;
        this.bizModelId = bizModelId;
    }

    public Long getModel() {
        return model;
    }

    public Long getBizModelId() {
        return bizModelId;
    }
}
