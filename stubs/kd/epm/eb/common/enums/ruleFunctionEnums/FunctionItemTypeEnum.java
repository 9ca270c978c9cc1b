// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.ruleFunctionEnums;

public enum FunctionItemTypeEnum {
    TEXT, NUMBER, DECIMAL, LIST, F7, ENTITY, F7TEXT;
}
