// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.BatchPermSaveArgs;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;

public class MembPermRecordUtil {

    public static void delDetailRecordByMembIds(Long modelId, Long dimensionId, List deleteIds) {
    }

    public static List<DimMembPermRecord> getPermRecordByMemberIds(IModelCacheHelper iModelCacheHelper, Long bizModelId, Set toSearchMemberIds) {
        return null;
    }

    public static List<RowRecord> switchPermRecord(Object object, List dimTrees, boolean flag, MemberPropCache memberPropCache, boolean flag2) {
        return null;
    }

    public static Set<Long> getBCRIdsOnGivePerm(Long modelId, Long personId) {
        return null;
    }

    public static DimMembPermRecord getMainPermRecord(Long modelId, Long bizCtrlRangeId, List dimNums, Object id, Object object) {
        return null;
    }

    public static void savePermRecord(Set refMainRecordIds, Object id, Object userGroup, DimMembPermRecord toSavePermRecrod) {
    }

    public static Map<Long, DimMembPermRecord> getBRCsPermRecordNoDetail(Long modelId, Long bizCtrlRangeId, List dimNums, Object userId, PermGroupEnum permGroupEnum) {
        return null;
    }

    public static Set<String> getDimShortNumStrWithData(Long modelId, Object object, Set set, Object object2, Object object3) {
        return null;
    }

    public static Set<Long> getMainRecordIdByDims(Long modelId, Set toDelShortNumStrs, Object object) {
        return null;
    }

    public static void delPermRecord(Object object, Set mainIds) {
    }

    public static Map<Long, DimMembPermRecord> getUsersPermRecord(Long modelId, Long bizModel, List dimNums, Set userIds, Object object) {
        return null;
    }

    public static void batchSavePermRecord(List permList, List dimNums, Long bizModel, Long modelId, Object object) {
    }

    public static Set<String> getDimShortNumStrOnGivePerm(Long userId, Long modelId, Long bizCtrlRangeId) {
        return null;
    }

    public static Set<Long> getModelIdsOnGivePerm(Object userId) {
        return null;
    }

    public static Map<Long, Map<String, Map<Long, DimMembPermRecord>>> getPermRecordByBizModels(IModelCacheHelper modelCacheHelper, Set selectedBCRIds, List dimNumsByShortStr, Set selectedTargetUsers, Object permGroup, boolean flag, boolean flag2) {
        return null;
    }

    public static void fillDetailRecord(Map mainPermRecord) {
    }

    public static void batchSavePermRecord(BatchPermSaveArgs saveArgs) {
    }

    public static void dealPermRecordAndVerByPropValIds(Long modelId, long dimensionId, List ids) {
    }

    public static void delPermRecordByBcrAndDim(Long modelId, Object longValue, Object changedDimId) {
    }

    public static void delPermRecordByDims(Object id, Object object, Object object2) {
    }
}
