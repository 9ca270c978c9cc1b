// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.examine;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.examine.bo.ExamineViewMember;
import kd.epm.eb.common.model.DynamicInfoCollection;

public class ExamineServiceHelper {

    public static ExamineServiceHelper getInstance() {
        return new ExamineServiceHelper();
    }

    public static String findMembInfoStr(List membInfoStrList, String formulaStr) {
        return null;
    }

    public static void createMemberReference(Long modelIdLong) {
    }

    public static String reduceFormulaModel2DBStr(String formulaStr, List formulaMembs) {
        return null;
    }

    public static Map<String, DynamicInfoCollection> qureyDimMembInfoByMemberCondition(Map dimMembNumMap, Long modelId) {
        return null;
    }

    public static Map<String, DynamicInfoCollection> qureyDimMembInfo(Map dimMapMembNums, Long modelId) {
        return null;
    }

    public static Map<String, Set<ExamineViewMember>> mapDimMembNums(Object object, List membInfoStrList, Object object2, Object object3) {
        return null;
    }

    public static Object changeFormulaShow(String formulaStr, Map dimMembFullInfo, Map templateInfoMap, Object dimension) {
        return null;
    }

    public static boolean examineUpgrade(Long modelId) {
        return false;
    }

    public static Map<String, Map<Long, Set<String>>> parseDimViewRangeStr2Map(Long mainModelId, Object longValue, Object string, Object string2) {
        return null;
    }

    public String upgradeExamineRangeData(Long toModelID) {
        return null;
    }
}
