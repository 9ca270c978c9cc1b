/*
 * Seven report types, each with a digit code, a built-in name and a resource key; lookups run by
 * code or by localised name and return null when nothing matches.
 */
package kd.epm.eb.formplugin.rpa.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * RPA 企业对照的报表类型：编码存于对照记录的 reporttype，名称用于导入导出。
 */
public enum RpaEntityRefEnum {

    SINGLE("0", "单户表", "RpaEntityRefEnum_0"),
    GROUP_DIFF("1", "集团差额表", "RpaEntityRefEnum_1"),
    FINANCE_SUB("2", "金融子企业表", "RpaEntityRefEnum_2"),
    OVERSEAS_SUB("3", "境外子企业表", "RpaEntityRefEnum_3"),
    INSTITUTION("4", "事业并企业表", "RpaEntityRefEnum_4"),
    CONSTRUCTION("5", "基建并企业表", "RpaEntityRefEnum_5"),
    GROUP_MERGE("6", "集团合并表", "RpaEntityRefEnum_6");

    private final String number;
    private final String name;
    private final String resKey;

    RpaEntityRefEnum(String number, String name, String resKey) {
        this.number = number;
        this.name = name;
        this.resKey = resKey;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Loads the text under resKey from the epm-eb-formplugin resources, with the built-in Chinese
     * name as the fallback.
     */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "epm-eb-formplugin", new Object[0]);
    }

    /** The type with this number, null when there is none. */
    public static RpaEntityRefEnum getRpaEntityRefByNumber(String number) {
        for (RpaEntityRefEnum e : values()) {
            // Called as e.number.equals(number), so a null argument returns null rather than
            // failing.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /** The type with this (display) name, null when there is none. */
    public static RpaEntityRefEnum getRpaEntityRefByName(String name) {
        for (RpaEntityRefEnum e : values()) {
            // Matches the localised name, so a name written in a language other than the current
            // one finds nothing.
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
