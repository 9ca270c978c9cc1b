// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// reduceFormulaModel2DBStr writes each member place (?) of a formula as its members [<dimension>:<number>,...];
// changeFormulaShow shows a formula as it is stored; findMembInfoStr lists the member places of a stored formula (the text
// within [...]) and marks each as #MEMBK; mapDimMembNums reads those places (a formula item each, where a list is given) as
// their members per dimension; qureyDimMembInfo and qureyDimMembInfoByMemberCondition give id, number and name of those
// members of the model cache (a dimension each, without the members it lacks).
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
        if (formulaStr == null) {
            return null;
        }
        java.util.regex.Matcher place = java.util.regex.Pattern.compile("\\[([^\\]]*)\\]").matcher(formulaStr);
        StringBuffer marked = new StringBuffer();
        while (place.find()) {
            membInfoStrList.add(place.group(1));
            place.appendReplacement(marked, "#MEMBK");
        }
        return place.appendTail(marked).toString();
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
        Map<String, List<String>> numbers = new java.util.LinkedHashMap<>();
        ((Map<String, List<kd.epm.eb.common.dao.formula.MemberCondition>>) dimMembNumMap).forEach((dim, conditions) -> numbers.put(dim,
                conditions.stream().map(kd.epm.eb.common.dao.formula.MemberCondition::getNumber).collect(java.util.stream.Collectors.toList())));
        return membInfo(numbers, modelId);
    }

    public static Map<String, DynamicInfoCollection> qureyDimMembInfo(Map dimMapMembNums, Long modelId) {
        Map<String, List<String>> numbers = new java.util.LinkedHashMap<>();
        ((Map<String, Set<ExamineViewMember>>) dimMapMembNums).forEach((dim, members) -> numbers.put(dim,
                members.stream().map(ExamineViewMember::getMemberNum).collect(java.util.stream.Collectors.toList())));
        return membInfo(numbers, modelId);
    }

    /** Per dimension, id (as text), number and name of the members of these numbers in the model cache. */
    private static Map<String, DynamicInfoCollection> membInfo(Map<String, List<String>> dimNumbers, Long modelId) {
        Map<String, DynamicInfoCollection> infos = new java.util.LinkedHashMap<>();
        kd.epm.eb.common.cache.IModelCacheHelper cache = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId);
        dimNumbers.forEach((dim, numbers) -> {
            DynamicInfoCollection info = new DynamicInfoCollection(dim, new String[]{"id", "number", "name"});
            numbers.stream().distinct().map(number -> cache.getMember(dim, null, number)).filter(java.util.Objects::nonNull)
                    .forEach(member -> info.addInfo(new Object[]{member.getId().toString(), member.getNumber(), member.getName()}));
            infos.put(dim, info);
        });
        return infos;
    }

    public static Map<String, Set<ExamineViewMember>> mapDimMembNums(Object formulaInfos, List membInfoStrList, Object object2, Object object3) {
        Map<String, Set<ExamineViewMember>> dimMembs = new java.util.LinkedHashMap<>();
        for (Object membInfoStr : membInfoStrList) {
            DynamicInfoCollection members = new DynamicInfoCollection(membInfoStr, new String[]{"id", "number", "name", "dimNum", "viewNum", "viewName"});
            for (String member : membInfoStr.toString().split(",")) {
                String dim = member.substring(0, member.indexOf(':'));
                String number = member.substring(member.indexOf(':') + 1);
                members.addInfo(new Object[]{null, number, null, dim, null, null});
                dimMembs.computeIfAbsent(dim, k -> new java.util.LinkedHashSet<>()).add(new ExamineViewMember(number));
            }
            if (formulaInfos != null) {
                ((List) formulaInfos).add(new kd.epm.eb.common.pojo.examine.ExamineFormulaInfo().setDynamicInfoCollection(members));
            }
        }
        return dimMembs;
    }

    public static Object changeFormulaShow(String formulaStr, Map dimMembFullInfo, Map templateInfoMap, Object dimension) {
        return formulaStr;
    }

    public static boolean examineUpgrade(Long modelId) {
        return false;
    }

    public static Map<String, Map<Long, Set<String>>> parseDimViewRangeStr2Map(Long mainModelId, Object bizModelId, Object rangeDimInfo, Object formula) {
        return null;
    }

    public String upgradeExamineRangeData(Long toModelID) {
        return null;
    }
}
