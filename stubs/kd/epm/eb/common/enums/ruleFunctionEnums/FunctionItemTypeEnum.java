// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.ruleFunctionEnums;

public class FunctionItemTypeEnum {

    public static Object ENTITY;

    public static Object F7TEXT;
}
