/*
 * Blocks moves that would leave a merge node empty. checkParent looks up the dimension's member
 * entity in epm_dimension, then loads the parents of the moved members and keeps those flagged
 * mergernode. It queries each kept parent's children and returns true at the first parent whose
 * children are all being moved.
 */
package kd.epm.eb.formplugin.dimension.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 合并节点校验
 */
public class CheckOffsetUtils {

    /**
     * The class holds no state of its own, so callers share this one instance through get().
     */
    private static final CheckOffsetUtils INSTANCE = new CheckOffsetUtils();

    public static CheckOffsetUtils get() {
        return INSTANCE;
    }


    /**
     * True when a moved member's parent is a merge node (mergernode) all of whose children are among
     * the moved members, so the move would leave the merge node without a member.
     */
    public boolean checkParent(Long modelId, Long dimensionId, Set _srcNodeIds) {
        // A missing model, dimension or member set means there is nothing to check, so the move is
        // not blocked.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || CollectionUtils.isEmpty(_srcNodeIds)) {
            return false;
        }
        // Each dimension keeps its members in its own entity, named by membermodel, and every
        // later query uses that name.
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "membermodel", new QFilter("id", "=", dimensionId).toArray());
        if (dimension == null) {
            return false;
        }
        String memberModel = dimension.getString("membermodel");
        Set<Long> srcIds = new HashSet<>(IDUtils.toLongs(_srcNodeIds));
        QFilter srcFilter = new QFilter("model", "=", modelId);
        srcFilter.and("id", "in", srcIds);
        Set<Long> parentIds = new HashSet<>(16);
        for (DynamicObject member : QueryServiceHelper.query(memberModel, "parent", srcFilter.toArray())) {
            parentIds.add(member.getLong("parent"));
        }
        QFilter parentFilter = new QFilter("id", "in", parentIds);
        parentFilter.and("mergernode", "=", true);
        for (DynamicObject parent : QueryServiceHelper.query(memberModel, "id", parentFilter.toArray())) {
            // Example: merge node P has children 5 and 6; moving {5, 6} returns true, while moving
            // {5} alone does not.
            boolean onlyMoved = QueryServiceHelper.query(memberModel, "id", new QFilter("parent", "=", parent.getLong("id")).toArray()).stream()
                    .allMatch(child -> srcIds.contains(child.getLong("id")));
            if (onlyMoved) {
                return true;
            }
        }
        return false;
    }
}
