// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.task;

public enum TaskDecomposeStatus {
    DECOMPOSED, SAVE;

    public Object getValue() {
        return null;
    }
}
