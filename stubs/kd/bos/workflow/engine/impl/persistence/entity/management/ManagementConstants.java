// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.engine.impl.persistence.entity.management;

public enum ManagementConstants {
    ACTIVE;

    public Object getStateCode() {
        return null;
    }
}
