// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.model;

public class BgPeriodUserDefinedUtils {

    public BgPeriodUserDefinedUtils() {
    }

    public BgPeriodUserDefinedUtils(long modelId) {
    }

    public boolean isPeriodUserDefine() {
        return false;
    }

    public String getPeriodNumber(Object index, Object date) {
        return null;
    }
}
