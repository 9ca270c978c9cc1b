// Stand-in, not the real class: only what this project calls, with plain defaults; an app's number is its name in
// lower case (bgmd, eb, ...), getEnumByNumber finds the constant by it; getIndex (what a model's reporttype holds) is it too;
// isBGMD/isEB: the reporttype is that app's.
package kd.epm.eb.common.enums;

import java.util.List;
import kd.bos.form.IFormView;

public enum ApplicationTypeEnum {
    BGMD, EB, BGBD, BGM, BG, BGRP, BGC;

    public static ApplicationTypeEnum getEnumByNumber(String appId) {
        for (ApplicationTypeEnum e : values()) {
            if (e.getAppnum().equals(appId)) {
                return e;
            }
        }
        return null;
    }

    public String getAppnum() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public static ApplicationTypeEnum getEnumByNumber(String appnumber, IFormView view) {
        return getEnumByNumber(appnumber);
    }

    public static boolean isBGMD(String reportType) {
        return BGMD.getIndex().equals(reportType);
    }

    public static boolean isEB(String reportType) {
        return EB.getIndex().equals(reportType);
    }

    public String getIndex() {
        return getAppnum();
    }

    public static ApplicationTypeEnum getEnumByIndex(Object string) {
        return null;
    }

    public static List<String> getAllAppnum() {
        return null;
    }
}
