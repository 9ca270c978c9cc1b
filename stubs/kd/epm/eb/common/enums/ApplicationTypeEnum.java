// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

import java.util.List;
import kd.bos.form.IFormView;

public enum ApplicationTypeEnum {
    BGMD, EB, BGBD, BGM, BG, BGRP, BGC;

    public static ApplicationTypeEnum getEnumByNumber(String appId) {
        return null;
    }

    public String getAppnum() {
        return null;
    }

    public static ApplicationTypeEnum getEnumByNumber(String appnumber, IFormView view) {
        return null;
    }

    public static boolean isBGMD(String reportType) {
        return false;
    }

    public static boolean isEB(String reportType) {
        return false;
    }

    public String getIndex() {
        return null;
    }

    public static ApplicationTypeEnum getEnumByIndex(Object string) {
        return null;
    }

    public static List<String> getAllAppnum() {
        return null;
    }
}
