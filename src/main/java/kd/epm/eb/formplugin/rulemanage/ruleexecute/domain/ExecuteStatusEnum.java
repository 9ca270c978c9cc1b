/*
 * Maps the stored status codes "1" to "5" to constants with localized display names.
 * getEnumByIndex turns a stored value back into a constant, and getName gives the text to show for
 * it.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Status of a rule-case execution record (field "executestatus").
 */
public enum ExecuteStatusEnum {
    SUCCESS("1", new MultiLangEnumBridge("执行成功", "ExecuteStatusEnum_0", "epm-eb-formplugin")),
    FAILED("2", new MultiLangEnumBridge("执行失败", "ExecuteStatusEnum_1", "epm-eb-formplugin")),
    PARTFAILED("3", new MultiLangEnumBridge("部分失败", "ExecuteStatusEnum_2", "epm-eb-formplugin")),
    CANCEL("4", new MultiLangEnumBridge("已取消", "ExecuteStatusEnum_3", "epm-eb-formplugin")),
    RUNNING("5", new MultiLangEnumBridge("执行中", "ExecuteStatusEnum_4", "epm-eb-formplugin"));

    private final String index;
    private final MultiLangEnumBridge name;

    ExecuteStatusEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    /**
     * Linear scan over the five constants; an unknown code or null returns null, so callers must
     * check the result.
     */
    public static ExecuteStatusEnum getEnumByIndex(String executestatus) {
        for (ExecuteStatusEnum value : values()) {
            if (value.index.equals(executestatus)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The text is loaded at each call, in the current user's language.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getIndex() {
        return index;
    }
}
