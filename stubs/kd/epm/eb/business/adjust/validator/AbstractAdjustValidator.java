// Stand-in, not the real class: only what this project calls, with plain defaults; getEntityKeys and getPeriodGroupKeys
// give an adjustment row's dimension keys and per-period fields; getInstance gives a validator whose checks find nothing
// (the module's adjustment rules are not stood in).
package kd.epm.eb.business.adjust.validator;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class AbstractAdjustValidator {

    /** The dimension keys of an adjustment row (its fields are "adj" + key): the system ones, then customdim1..50. */
    public static List<String> getEntityKeys(boolean flag) {
        List<String> keys = new java.util.ArrayList<>(flag ? List.of("Entity", "Account") : List.of("Entity", "Account", "Metric"));
        for (int i = 1; i <= 50; i++) {
            keys.add("customdim" + i);
        }
        return keys;
    }

    /** The fields of an adjustment row kept per period (as the bill page sets them when a copy is made). */
    public static String[] getPeriodGroupKeys(boolean flag) {
        return new String[] {flag ? "period" : "budgetperiod", "limitbalanceshow", "limitbalance", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain", "beyond"};
    }

    public static String getFormType(Object baseEbAdjustBillEditPlugin) {
        return null;
    }

    public List<String> checkDimPerm() {
        return null;
    }

    public static AbstractAdjustValidator getInstance(Object baseEbAdjustBillEditPlugin, String operation) {
        return new AbstractAdjustValidator();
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
        return new AbstractAdjustValidator();
    }

    public Map<String, String> validateList(boolean isEb, DynamicObject[] bills) {
        return null;
    }
}
