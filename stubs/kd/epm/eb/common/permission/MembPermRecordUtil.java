// Stand-in, not the real class: only what this project calls, with plain defaults; a user's member permissions are
// eb_membpermrecord records (model, bizmodel, dimnums, user, usergroup, permgroup, modifier, modifytime; entryentity rows
// entryid, seq, dimindex, memberid, viewid, ismember, permval), read back and saved here (also those of several users, as an import reads
// and saves them, or a copy), and deleted by id or by the dimensions they name).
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

/**
 * Methods with an empty body or a plain null return do nothing here; the others read and write
 * eb_membpermrecord records through Store.
 */
public class MembPermRecordUtil {

    public static void delDetailRecordByMembIds(Long modelId, Long dimensionId, List deleteIds) {
    }

    public static List<DimMembPermRecord> getPermRecordByMemberIds(IModelCacheHelper iModelCacheHelper, Long bizModelId, Set toSearchMemberIds) {
        return null;
    }

    public static List<RowRecord> switchPermRecord(Object detailRecords, List dimTrees, boolean flag, MemberPropCache memberPropCache, boolean flag2) {
        return null;
    }

    public static Set<Long> getBCRIdsOnGivePerm(Long modelId, Long personId) {
        return null;
    }

    public static DimMembPermRecord getMainPermRecord(Long modelId, Long bizCtrlRangeId, List dimNums, Object id, Object permGroup) {
        for (kd.bos.dataentity.entity.DynamicObject main : findMain(modelId, bizCtrlRangeId, String.join(",", dimNums), id, permGroup)) {
            DimMembPermRecord record = toRecord(main);
            for (kd.bos.dataentity.entity.DynamicObject row : main.getDynamicObjectCollection("entryentity")) {
                kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord[] details = record.getAllDetailRecords()
                        .computeIfAbsent(row.getInt("seq"), k -> new kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord[dimNums.size()]);
                details[row.getInt("dimindex")] = new kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord(record.getId(), row.getLong("entryid"),
                        row.getLong("memberid"), row.getLong("viewid"), (byte) row.getInt("permval"), row.getInt("seq"), row.getBoolean("ismember"), row.getInt("dimindex"));
            }
            // Only the first matching stored record is returned.
            return record;
        }
        return null;
    }

    /** Replaces the stored record of the same model, business model, dimensions, user and group with the given one. */
    public static void savePermRecord(Set refMainRecordIds, Object id, Object userGroup, DimMembPermRecord toSavePermRecrod) {
        // refMainRecordIds is ignored; a null record saves nothing, and any other record keeps its
        // own id.
        if (toSavePermRecrod == null) {
            return;
        }
        save(toSavePermRecrod, id, userGroup, toSavePermRecrod.getDimNumsStr());
    }

    private static void save(DimMembPermRecord toSavePermRecrod, Object id, Object userGroup, String dimNums) {
        save(toSavePermRecrod, id, userGroup, dimNums, toSavePermRecrod.getId());
    }

    private static void save(DimMembPermRecord toSavePermRecrod, Object id, Object userGroup, String dimNums, Object recordId) {
        // Every stored record with the same model, business model, dimensions, user and group is
        // deleted before the new one is saved, so at most one remains for that key.
        for (kd.bos.dataentity.entity.DynamicObject old : findMain(toSavePermRecrod.getModelId(), toSavePermRecrod.getBizModel(),
                dimNums, id, toSavePermRecrod.getPermGroup())) {
            kd.bos.runner.Store.delete("eb_membpermrecord", new Object[] {old.getPkValue()});
        }
        kd.bos.dataentity.entity.DynamicObject main = kd.bos.runner.Store.newObject("eb_membpermrecord");
        main.set("id", recordId);
        main.set("model", toSavePermRecrod.getModelId());
        // A null business model is stored as 0, the same value findMain filters on, so such a
        // record is found again.
        main.set("bizmodel", toSavePermRecrod.getBizModel() == null ? 0L : toSavePermRecrod.getBizModel());
        main.set("dimnums", dimNums);
        main.set("user", Long.valueOf(id.toString()));
        main.set("usergroup", Boolean.TRUE.equals(userGroup));
        main.set("permgroup", String.valueOf(toSavePermRecrod.getPermGroup()));
        main.set("modifier", toSavePermRecrod.getModifierId());
        main.set("modifytime", toSavePermRecrod.getModifytime());
        for (kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord[] details : toSavePermRecrod.getAllDetailRecords().values()) {
            for (kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord detail : details) {
                kd.bos.dataentity.entity.DynamicObject row = main.getDynamicObjectCollection("entryentity").addNew();
                row.set("seq", detail.getSeq());
                row.set("dimindex", detail.getDimIndex());
                row.set("memberid", detail.getMemberId());
                row.set("viewid", detail.getViewId());
                row.set("ismember", detail.isMember());
                row.set("permval", (int) detail.getPermVal());
            }
        }
        kd.bos.runner.Store.save(main);
    }

    public static Map<Long, DimMembPermRecord> getBRCsPermRecordNoDetail(Long modelId, Long bizCtrlRangeId, List dimNums, Object userId, PermGroupEnum permGroupEnum) {
        Map<Long, DimMembPermRecord> records = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject main : findMain(modelId, bizCtrlRangeId, String.join(",", dimNums), userId, permGroupEnum)) {
            records.put(main.getLong("id"), toRecord(main));
        }
        return records;
    }

    private static List<kd.bos.dataentity.entity.DynamicObject> findMain(Long modelId, Long bizModel, String dimNums, Object userId, Object permGroup) {
        return kd.bos.runner.Store.find("eb_membpermrecord", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("model", "=", modelId),
                new kd.bos.orm.query.QFilter("bizmodel", "=", bizModel == null ? 0L : bizModel), new kd.bos.orm.query.QFilter("dimnums", "=", dimNums),
                new kd.bos.orm.query.QFilter("user", "=", userId == null ? 0L : Long.valueOf(userId.toString())),
                new kd.bos.orm.query.QFilter("permgroup", "=", String.valueOf(permGroup))}, null, 0);
    }

    private static DimMembPermRecord toRecord(kd.bos.dataentity.entity.DynamicObject main) {
        Object time = main.get("modifytime");
        return new DimMembPermRecord(main.getLong("id").longValue(), main.getLong("model"), main.getString("dimnums"), main.getLong("user").longValue(), main.getLong("bizmodel"),
                PermGroupEnum.valueOf(main.getString("permgroup")), main.getLong("modifier"),
                time instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) time).getTime()) : null);
    }

    public static Set<String> getDimShortNumStrWithData(Long modelId, Object object, Set dimShortNumStrs, Object object2, Object permGroup) {
        return null;
    }

    /** The ids of the model's stored records on these dimension strings (dimnums) of the permission group (any group for null). */
    public static Set<Long> getMainRecordIdByDims(Long modelId, Set toDelShortNumStrs, Object permGroup) {
        Set<Long> ids = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject main : kd.bos.runner.Store.find("eb_membpermrecord", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0)) {
            if (toDelShortNumStrs.contains(main.getString("dimnums")) && (permGroup == null || String.valueOf(permGroup).equals(main.getString("permgroup")))) {
                ids.add(main.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The first argument is ignored.
     */
    public static void delPermRecord(Object object, Set mainIds) {
        kd.bos.runner.Store.delete("eb_membpermrecord", mainIds.toArray());
    }

    /** The stored records of these users (by user id) on the model, business model and dimensions, of the permission group. */
    public static Map<Long, DimMembPermRecord> getUsersPermRecord(Long modelId, Long bizModel, List dimNums, Set userIds, Object permGroup) {
        Map<Long, DimMembPermRecord> records = new java.util.HashMap<>();
        for (Object userId : userIds) {
            DimMembPermRecord record = userId == null ? null : getMainPermRecord(modelId, bizModel, dimNums, userId, permGroup);
            if (record != null) {
                records.put(record.getUid(), record);
            }
        }
        return records;
    }

    /** Saves each record (of its user) for these dimensions, replacing the user's stored one. */
    public static void batchSavePermRecord(List permList, List dimNums, Long bizModel, Long modelId, Object opType) {
        for (Object record : permList) {
            // bizModel, modelId and opType are ignored; each record is saved under its own model
            // and business model with the given dimensions.
            save((DimMembPermRecord) record, ((DimMembPermRecord) record).getUid(), false, String.join(",", dimNums));
        }
    }

    public static Set<String> getDimShortNumStrOnGivePerm(Long userId, Long modelId, Long bizCtrlRangeId) {
        return null;
    }

    public static Set<Long> getModelIdsOnGivePerm(Object userId) {
        return null;
    }

    /** Per business model, the stored records of these users on these dimensions (under the dimensions' short numbers, a number where none), by user. */
    public static Map<Long, Map<String, Map<Long, DimMembPermRecord>>> getPermRecordByBizModels(IModelCacheHelper modelCacheHelper, Set selectedBCRIds, List dimNumsByShortStr, Set selectedTargetUsers, Object permGroup, boolean flag, boolean flag2) {
        // flag and flag2 are ignored; each inner map comes from Map.of and cannot be changed.
        String shortNums = ((List<?>) dimNumsByShortStr).stream().map(n -> modelCacheHelper.getDimension(n.toString()))
                .map(d -> d.getShortNumber() == null ? d.getNumber() : d.getShortNumber()).collect(java.util.stream.Collectors.joining(","));
        Map<Long, Map<String, Map<Long, DimMembPermRecord>>> records = new java.util.HashMap<>();
        for (Object bizModel : selectedBCRIds) {
            records.put((Long) bizModel, java.util.Map.of(shortNums, getUsersPermRecord(modelCacheHelper.getModelobj().getId(), (Long) bizModel,
                    dimNumsByShortStr, selectedTargetUsers, permGroup)));
        }
        return records;
    }

    public static void fillDetailRecord(Map mainPermRecord) {
    }

    /** Saves each record (a copy: with a new id) for its user, replacing the user's stored one. */
    public static void batchSavePermRecord(BatchPermSaveArgs saveArgs) {
        for (Object record : saveArgs.getToSaveMainRecord()) {
            save((DimMembPermRecord) record, ((DimMembPermRecord) record).getUid(), false, ((DimMembPermRecord) record).getDimNumsStr(), kd.bos.runner.Store.newId());
        }
    }

    public static void dealPermRecordAndVerByPropValIds(Long modelId, long dimensionId, List ids) {
    }

    public static void delPermRecordByBcrAndDim(Long modelId, Object bizCtrlRangeId, Object changedDimId) {
    }

    /** Deletes the model's stored records that name one of these dimensions (ids), of the permission group (any group for null). */
    public static void delPermRecordByDims(Object id, Object dimIds, Object permGroup) {
        Long modelId = Long.valueOf(id.toString());
        delPermRecord(null, getMainRecordIdByDims(modelId, DimMembPermUtil.getRefDimShortNums(dimIds, modelId), permGroup));
    }
}
