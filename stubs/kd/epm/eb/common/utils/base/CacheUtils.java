// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.core.type.TypeReference;
import java.util.Map;
import kd.epm.eb.common.pojo.BatchModifyPojo;
import kd.epm.eb.common.pojo.DynamicEditPojo;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleBatchCellPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleCachePojo;

public class CacheUtils {

    public static void put(Object pageCache, Object dataLockEntityContext) {
    }

    public static void put(Object pageCache, BatchModifyPojo batchModifyPojo) {
    }

    public static void put(Object pageCache, ReportOrTaskPojo reportOrTaskPojo) {
    }

    public static void remove(Object pageCache, Object object) {
    }

    public static String getAndRemove(Object pageCache, String string) {
        return null;
    }

    public static void put(Object pageCache, ModelPojo modelPojo) {
    }

    public static <T> T get(Object pageCache, Class classValue) {
        return null;
    }

    public static String get(Object pageCache, String string) {
        return null;
    }

    public static void put(Object pageCache, RuleBatchCellPojo ruleBatchCellPojo) {
    }

    public static void put(Object pageCache, RuleBatchPlanRowPojo ruleBatchPlanRowPojo) {
    }

    public static void put(Object pageCache, RuleBatchPlanPojo ruleBatchPlanPojo) {
    }

    public static void setBoolean(Object pageCache, String string, boolean flag) {
    }

    public static boolean getAndRemoveBoolean(Object pageCache, String string) {
        return false;
    }

    public static boolean getBoolean(Object pageCache, String string) {
        return false;
    }

    public static void put(Object pageCache, RuleCachePojo ruleCachePojo) {
    }

    public static void put(Object pageCache, ExecuteRuleCasePojo executeRuleCasePojo) {
    }

    public static void put(Object pageCache, RuleReleasePojo ruleReleasePojo) {
    }

    public static void put(Object pageCache, OpenRulePojo openRulePojo) {
    }

    public static <T> T get(Object pageCache, String releaseModelPojoJsonString, Class classValue) {
        return null;
    }

    public static void put(Object pageCache, String releaseModelPojoJsonString, Object modelPojo) {
    }

    public static void put(Object pageCache, DynamicEditPojo dynamicEditPojo) {
    }

    public static void put(Object pageCache, DynamicEntryEntityPojo dynamicEntryEntityPojo) {
    }

    public static Object loadingCacheGet(String string) {
        return null;
    }

    public static void loadingCacheInvalidate(String string) {
    }

    public static void put(Object pageCache, ImportPojo importPojo) {
    }

    public static Map<String, RuleBatchCellPojo> get(Object pageCache, String string, TypeReference<Map<String, RuleBatchCellPojo>> typeReference) {
        return null;
    }
}
