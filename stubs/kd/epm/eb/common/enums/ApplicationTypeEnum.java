// Stand-in, not the real class: only what this project calls, with plain defaults; an app's number is its name in
// lower case (bgmd, eb, ...), getEnumByNumber finds the constant by it; getIndex is what a model's reporttype holds, the code
// the project's model edit writes (EB "4", BG "6", BGMD "7"; the others keep their name), getEnumByIndex finds the constant by it;
// isBGMD/isEB: the reporttype is that app's.
package kd.epm.eb.common.enums;

import java.util.List;
import kd.bos.form.IFormView;

public enum ApplicationTypeEnum {
    BGMD("7"), EB("4"), BGBD(null), BGM(null), BG("6"), BGRP(null), BGC(null);

    private final String index;

    ApplicationTypeEnum(String index) {
        this.index = index;
    }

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
        return index == null ? getAppnum() : index;
    }

    public static ApplicationTypeEnum getEnumByIndex(Object string) {
        for (ApplicationTypeEnum e : values()) {
            if (e.getIndex().equals(string)) {
                return e;
            }
        }
        return null;
    }

    public static List<String> getAllAppnum() {
        return null;
    }
}
