// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.model;

public class UserSelectModel {

    public Long getModel() {
        return null;
    }

    public Long getBizModelId() {
        return null;
    }
}
