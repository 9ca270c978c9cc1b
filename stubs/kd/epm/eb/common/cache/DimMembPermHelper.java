// Stand-in, not the real class: only what this project calls, with plain defaults (hasManagerPerm: only the model's managers, from its epm_modelperm records). noCheckDimsOnManPerm holds no dimension; getPermChecker(model, business model, dimensions, user, type) gives a checker of those dimensions; readMemberPermBat reads the stored records of users.
package kd.epm.eb.common.cache;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.pojo.PermDimGroup;

public class DimMembPermHelper {

    public static Set<String> noCheckDimsOnManPerm = new java.util.HashSet<>();


    public static Set<String> getRefDimGroupNums(Long modelId, String dimensionStr) {
        return null;
    }

    public static DimMemberPermChecker getPermChecker(Long modelId, long bizModelId, List permControlDim, Long userId, Object permType) {
        return new DimMemberPermChecker(permControlDim);
    }

    public static DimMemberPermChecker getPermChecker(Long modelId, Long bizModel, Object permControlDim, Long userId, Object permType) {
        return new DimMemberPermChecker(permControlDim instanceof java.util.Collection ? (java.util.Collection<?>) permControlDim : null);
    }

    public static boolean readMemberPerm(Long modelId, Long bizModelId, HashSet dimNumbers, Object userId, List permTypes, boolean flag, boolean flag2, Object object, Consumer<PermInfo> consumer) {
        return false;
    }

    public static class PermInfo {

        Map<String, kd.epm.eb.common.permission.membPerm.MemberItem> memberGroup;

        public Map<String, kd.epm.eb.common.permission.membPerm.MemberItem> getMemberGroup() {
            return memberGroup;
        }
    }

    public static Set<Long> getPermMemberIds(Long userId, String dimNum, Long modelId, Long busModelId, Object viewId, Object permType, boolean needHasPerm) {
        return null;
    }

    public static Set<String> getPermMembNumbers(Object dimNum, Object modelId, Object bizModelId, Object viewId, Object permType, boolean flag) {
        return null;
    }

    public static List<PermDimGroup> getPermDimGroupWithData(Long modelId, Long datasetId) {
        return null;
    }

    public static DimMemberPermChecker getWritePermChecker(Long modelId, Long datasetId) {
        return null;
    }

    public static DimMemberPermChecker getReadPermChecker(Long modelId, Long datasetId) {
        return null;
    }

    public static Set<Long> getReadPermMembIds(Object dimNumber, Object id, Object bizModelId, Object viewId, boolean flag) {
        return null;
    }

    public static Set<Long> getPermMemberIds(Object dimNumber, long modelId, Long bizModelId, Object viewId, Object permType, boolean needHasPerm) {
        return null;
    }

    public static Set<Long> getPermMemberIds(Object dimNumber, Long modelId, Long bizModelId, Object viewId, Object permType, boolean needHasPerm) {
        return null;
    }

    public static Set<Long> getPermMembIdsByGroup(Object dimNumber, Long modelId, Long bizCtrlRangeId, Long dimViewId, Map memberMap, Object permType) {
        return null;
    }

    public static DimMemberPermChecker getReadPermChecker(Long modelId, long datasetId) {
        return null;
    }

    public static Set<Long> getPermMembIds(Object definedNum, Object id, Object bizModelId, Object viewId, Object permType, boolean flag) {
        return null;
    }

    public static DimMemberPermChecker getPermChecker(Long modelId, Long bizModelId, List dimNums, Object isGive, Object userId, Object permType) {
        return null;
    }

    /**
     * Each stored eb_membpermrecord row group (one seq) of these users on each group of dimensions (the model, business model,
     * dimensions joined by ","), of a record whose permission group holds one of the types: its members by dimension number
     * (with view), its permission value and the record's dimension string.
     */
    public static void readMemberPermBat(long modelId, long bizModelId, List dimGroups, List userIds, List permTypes, Map memberFilters, Consumer<PermCheckResult> consumer) {
        for (Object userId : userIds) {
            for (Object group : dimGroups) {
                List<?> dims = (List<?>) group;
                for (kd.bos.dataentity.entity.DynamicObject main : kd.bos.runner.Store.find("eb_membpermrecord", new kd.bos.orm.query.QFilter[] {
                        new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("bizmodel", "=", bizModelId),
                        new kd.bos.orm.query.QFilter("dimnums", "=", dims.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(","))),
                        new kd.bos.orm.query.QFilter("user", "=", userId)}, null, 0)) {
                    if (permTypes.stream().noneMatch(t -> kd.epm.eb.common.permission.enums.DimMembPermType.getPermTypeListByGroup(
                            kd.epm.eb.common.permission.enums.PermGroupEnum.valueOf(main.getString("permgroup"))).contains(t))) {
                        continue;
                    }
                    Map<Integer, PermCheckResult> results = new java.util.TreeMap<>();
                    for (kd.bos.dataentity.entity.DynamicObject row : main.getDynamicObjectCollection("entryentity")) {
                        PermCheckResult result = results.computeIfAbsent(row.getInt("seq"), seq -> new PermCheckResult());
                        kd.epm.eb.common.permission.membPerm.MemberItem item = new kd.epm.eb.common.permission.membPerm.MemberItem(row.getBoolean("ismember"), row.getLong("memberid"));
                        item.setViewId(row.getLong("viewid"));
                        result.memberGroup.put(String.valueOf(dims.get(row.getInt("dimindex"))), item);
                        result.permVal = (byte) row.getInt("permval");
                        result.dimShortNumStr = main.getString("dimnums");
                    }
                    results.values().forEach(consumer);
                }
            }
        }
    }

    public static class PermCheckResult extends PermInfo {

        byte permVal;
        String dimShortNumStr;

        PermCheckResult() {
            memberGroup = new java.util.LinkedHashMap<>();
        }

        public byte getPermVal() {
            return permVal;
        }

        public String getDimShortNumStr() {
            return dimShortNumStr;
        }

        public Long getRefUserGroup() {
            return null;
        }
    }


    public static Set<String> getPermMembNumbers(Object userId, String dimNumber, Long modelId, long bizModelId, Long viewId, Object permType, boolean flag) {
        return null;
    }

    public static Boolean hasManagerPerm(Long memberId, Long viewId, Long dimId, Long userId, Long modelId) {
        return kd.epm.eb.common.utils.ModelServiceHelper.getManagersByModel(modelId, true, true).contains(userId);
    }
}
