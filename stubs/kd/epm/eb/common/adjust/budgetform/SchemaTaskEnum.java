// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.adjust.budgetform;

public enum SchemaTaskEnum {
    SCHEMA, TASK;

    public String getCode() {
        return null;
    }
}
