// Stand-in, not the real class: only what this project calls, with plain defaults; a decomposition tree shows 5 levels (stand-in value).
package kd.epm.eb.common.decompose.entity;

public enum DecomposeConstant {
    TREE_MAX_LEVEL;

    public static int CUSTOM_DIM_NUM;

    public static int DEC_DIM_NUM;

    public int intValue() {
        return 5; // stand-in value
    }
}
