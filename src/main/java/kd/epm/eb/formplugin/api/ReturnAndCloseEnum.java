package kd.epm.eb.formplugin.api;

import kd.bos.dataentity.resource.ResManager;

/**
 * Outcome texts of the close-budget API (BudgetCloseApi): the alias of SUCCESS is the whole
 * success message; the alias of FAIL prefixes the error message.
 */
public enum ReturnAndCloseEnum {

    SUCCESS("ReturnAndCloseEnum_0", "关闭预算成功"),
    FAIL("ReturnAndCloseEnum_1", "关闭预算失败：");

    private final String resKey;

    private final String alis;

    ReturnAndCloseEnum(String resKey, String alis) {
        this.resKey = resKey;
        this.alis = alis;
    }

    /**
     * The text is looked up through ResManager on every call rather than stored.
     */
    public String getAlis() {
        return ResManager.loadKDString(alis, resKey, "epm-eb-formplugin");
    }
}
