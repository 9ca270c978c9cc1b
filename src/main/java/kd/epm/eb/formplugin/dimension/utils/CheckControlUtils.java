package kd.epm.eb.formplugin.dimension.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 是否已经被控制映射、控制记录引用
 */
public class CheckControlUtils {

    /**
     * Single shared instance. The class keeps no state between calls.
     */
    private static final CheckControlUtils INSTANCE = new CheckControlUtils();

    /** The member fields of a budget control record. */
    private static final String[] RECORD_MEMBER_FIELDS = {"orgunit", "account", "reqorgunit", "reqaccount", "currency", "year", "period", "changetype",
            "metric", "userdefined1", "userdefined2", "userdefined3", "userdefined4", "userdefined5", "userdefined6", "userdefined7"};

    /**
     * Returns the shared instance; nothing is created per call.
     */
    public static CheckControlUtils get() {
        return INSTANCE;
    }


    /**
     * True when a member mapping of this model, limited to the given business models, maps to one of
     * the members (a mapping row whose member number is that member's in the mapping's dimension).
     * Without business models there is nothing to match, so the answer is false.
     */
    public boolean checkControlMapping(Long modelId, Set busModelIds, Object[] destIdsAry) {
        // Only the model and business models are checked here; the member array is read as given.
        if (IDUtils.isNull(modelId) || busModelIds == null || busModelIds.isEmpty()) {
            return false;
        }
        // The ids are turned into Longs so contains() can match member.getId() whatever number
        // type the array holds.
        Set<Long> memberIds = new HashSet<>(IDUtils.toLongs(Arrays.asList(destIdsAry)));
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("bussmodel", "in", busModelIds);
        // Each mapping's member number is resolved through the model cache, not the database.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (DynamicObject mapping : QueryServiceHelper.query("eb_dimmembermapping", "dimnumber, entryentity.dimmemnumber", qFilter.toArray())) {
            // A dimension or member number the cache cannot resolve leaves that row unmatched and
            // skips it.
            Dimension dimension = modelCache.getDimension(mapping.getString("dimnumber"));
            Member member = dimension == null ? null : dimension.getMember(null, mapping.getString("entryentity.dimmemnumber"));
            // Stops at the first mapping that hits a given member.
            if (member != null && memberIds.contains(member.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a budget control record of this model, limited to the given business models, is
     * recorded on one of the members. Without business models there is nothing to match, so the
     * answer is false.
     */
    public boolean checkControlRecord(Long modelId, Set busModelIds, Object[] destIdsAry) {
        if (IDUtils.isNull(modelId) || busModelIds == null || busModelIds.isEmpty()) {
            return false;
        }
        QFilter memberFilter = null;
        // The fields are joined with or, so one field holding one of the ids is enough. With 16
        // fields that makes 16 "in" clauses.
        for (String field : RECORD_MEMBER_FIELDS) {
            QFilter f = new QFilter(field, "in", destIdsAry);
            memberFilter = memberFilter == null ? f : memberFilter.or(f);
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("bizmodel", "in", busModelIds);
        // The whole or group is joined with and to the model and business model filters.
        qFilter.and(memberFilter);
        return QueryServiceHelper.exists("eb_bgcontrolrecord", qFilter.toArray());
    }
}
