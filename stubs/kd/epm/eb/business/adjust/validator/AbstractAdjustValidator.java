// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.adjust.validator;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class AbstractAdjustValidator {

    public static List<String> getEntityKeys(boolean flag) {
        return null;
    }

    public static String[] getPeriodGroupKeys(boolean flag) {
        return null;
    }

    public static String getFormType(Object baseEbAdjustBillEditPlugin) {
        return null;
    }

    public List<String> checkDimPerm() {
        return null;
    }

    public static AbstractAdjustValidator getInstance(Object baseEbAdjustBillEditPlugin, String operation) {
        return null;
    }

    public void checkOrgPerm(String entityNumber, String bizAppId) {
    }

    public String beforeCheck() {
        return null;
    }

    public List<String> checkMustInput() {
        return null;
    }

    public String checkAdjustReason() {
        return null;
    }

    public boolean billHeadOver() {
        return false;
    }

    public static AbstractAdjustValidator getInstance(AdjustBillOpValidator adjustBillOpValidator, String string) {
        return null;
    }

    public Map<String, String> validateList(boolean isEb, DynamicObject[] bills) {
        return null;
    }
}
