// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// reduceFormulaModel2DBStr writes each member place (?) of a formula as its members [<dimension>:<number>,...];
// changeFormulaShow shows a formula as it is stored.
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
        StringBuilder db = new StringBuilder();
        String[] parts = formulaStr.split("\\?", -1);
        for (int i = 0; i < parts.length; i++) {
            db.append(parts[i]);
            if (i < parts.length - 1 && i < formulaMembs.size()) {
                db.append(((kd.epm.eb.common.pojo.examine.ExamineFormulaInfo) formulaMembs.get(i)).getDynamicInfoCollection().getValues().stream()
                        .map(info -> info.getValueByPropName("dimNum") + ":" + info.getValueByPropName("number"))
                        .collect(java.util.stream.Collectors.joining(",", "[", "]")));
            }
        }
        return db.toString();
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
        return formulaStr;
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
