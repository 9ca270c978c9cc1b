// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity;

public class DataIntegrationPlan {

    public Object getTargetObjId() {
        return null;
    }

    public Object getTriggerId() {
        return null;
    }

    public Object getTableName() {
        return null;
    }

    public Object getSrcObjId() {
        return null;
    }
}
