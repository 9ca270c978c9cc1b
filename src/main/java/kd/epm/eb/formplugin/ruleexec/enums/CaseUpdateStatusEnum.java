/*
 * Maps each one-letter code of the updatestatus field to a constant with a display name. The name
 * comes from MultiLangEnumBridge.loadKDString each time getName is called.
 */
package kd.epm.eb.formplugin.ruleexec.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Update status of a rule case's rule list (field "updatestatus"). When rules change, finished
 * cases ("E") are set back to waiting ("C"), see RuleCaseService#updateStatus.
 */
public enum CaseUpdateStatusEnum {
    NONE("A", new MultiLangEnumBridge("未更新", "CaseUpdateStatusEnum_0", "epm-eb-formplugin")),
    STAGING("B", new MultiLangEnumBridge("暂存", "CaseUpdateStatusEnum_1", "epm-eb-formplugin")),
    UPDATE_WAIT("C", new MultiLangEnumBridge("待更新", "CaseUpdateStatusEnum_2", "epm-eb-formplugin")),
    UPDATE_ING("D", new MultiLangEnumBridge("更新中", "CaseUpdateStatusEnum_3", "epm-eb-formplugin")),
    UPDATE_END("E", new MultiLangEnumBridge("已更新", "CaseUpdateStatusEnum_4", "epm-eb-formplugin")),
    UPDATE_FAIL("F", new MultiLangEnumBridge("更新失败", "CaseUpdateStatusEnum_5", "epm-eb-formplugin"));

    private final String code;
    private final MultiLangEnumBridge name;

    CaseUpdateStatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Loaded on every call rather than cached, so the text follows the resource lookup at call
     * time.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getCode() {
        return code;
    }

    /**
     * Scans all six values in turn. An unknown code or null gives null, because equals(null) is
     * false, so callers must check the result before using it.
     */
    public static CaseUpdateStatusEnum getStatusByCode(String code) {
        for (CaseUpdateStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
