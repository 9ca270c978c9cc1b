package kd.epm.eb.formplugin.dataModelTrans.enums;

import kd.epm.eb.formplugin.dataModelTrans.api.MainSubLoadModelJsonParam;

public enum OutputTypeEnum {
    DEFAULT, PARTIAL, ALL, BIZMODEL, PARTIAL_MAINSUB, PARTIAL_SYNC, MAINSUB_TRANSPORT;

    public static MainSubLoadModelJsonParam values(int transType) {
        return null;
    }

    public boolean isPartial() {
        return false;
    }

    public int getCode() {
        return 0;
    }

    public boolean isSpecialFilter() {
        return false;
    }
}
