// Stand-in, not the real class: only what this project calls; getIndex: NONE 0, EXPEND 1 (a node that can be expanded),
// COLLAPSE 2 (an expanded node), as the project's own commands set them.
package kd.epm.eb.common.enums;

public enum GroupNodeTypeEnum {
    EXPEND, NONE, COLLAPSE;

    public Integer getIndex() {
        return this == NONE ? 0 : this == EXPEND ? 1 : 2;
    }
}
