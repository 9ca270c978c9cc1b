// Stand-in, not the real class: only what this project calls, with plain defaults (queryAllDim reads the model's epm_dimension records;
// getUserDefineDimensionNumAndNameByModel, getUserDefineDimensionList(Long, ...) and queryAllUserDefineDimension(Long, String) its records
// that are not issysdimension;
// getDimension(Long, Object) its record of that number; getAllChildrenObject(String, long, ...) a member's subtree from the store;
// getMemberKeyByDimNum the membermodel of a dimension of that number; queryAllView(Long, Object, String) the dimension's eb_dimensionview records;
// getAllChildrenId the ids of that subtree; getDSeq the parent's highest child dseq + 1; updateIsLeafByParentId sets each
// parent's isleaf from whether it still has children; getMappedSeq, getDimSeq the mapped field and seq of a new dimension;
// getAccountByDataset the numbers of the account members of a data set; queryDimensionByIds the model's
// epm_dimension records of those ids).
package kd.epm.eb.business.servicehelper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.Dimension;

/**
 * Many members ignore their arguments and return null, and initDimensionDyObject does nothing; the
 * others read the runner's store or QueryServiceHelper. Some overloads differ only by long or Long
 * parameters yet behave differently. The Long-based getAllChildrenObject,
 * getUserDefineDimensionList(long, ...) and queryAllView(long, long, ...) return null, while their
 * counterparts query records. All updateIsLeafByParentId and queryAllUserDefineDimension overloads
 * forward to one Long-based body.
 */
public class DimensionServiceHelper {

    public static List<Map<String, Object>> getAllChildrenObject(String entityNumber, Long model, Long dimensionId, Long memId, String fields, boolean includeSelf) {
        return null;
    }

    public static void updateIsLeafByParentId(Long parentId, Long modelId, Long dimensionId, String memberKey) {
        updateIsLeafByParentId(new Long[] {parentId}, modelId, dimensionId, memberKey);
    }

    public static List<Long> getAllViewChildrenId(String memberKey, Long modelId, Long dimensionId, Long selectMemberId, boolean includeSelf) {
        return null;
    }

    public static void updateIsLeafByParentId(Long parentId, Long modelId, long dimensionId, String memberKey) {
        updateIsLeafByParentId(new Long[] {parentId}, modelId, Long.valueOf(dimensionId), memberKey);
    }

    /** The numbers of the model's account members (epm_accountmembertree records of the store) of the data set. */
    public static List<String> getAccountByDataset(long modelId, Long datasetId) {
        return kd.bos.runner.Store.find("epm_accountmembertree", null, "dseq", 0).stream()
                .filter(a -> a.getLong("model") == modelId && datasetId != null && datasetId.equals(a.getLong("dataset")))
                .map(a -> a.getString("number")).collect(java.util.stream.Collectors.toList());
    }

    public static DynamicObject queryMemberIdByNumber(String entityNumber, Long modelId, String number) {
        return null;
    }

    public static int getDSeq(Object parentId, String entityNumber) {
        return getDSeq(parentId, entityNumber, null);
    }

    public static String getMemberKeyByDimNum(String dimNumber) {
        List<DynamicObject> dims = kd.bos.runner.Store.find("epm_dimension", new kd.bos.orm.query.QFilter("number", "=", dimNumber), null, 1);
        return dims.isEmpty() ? null : dims.get(0).getString("membermodel");
    }

    public static DynamicObject queryDimensionByNumber(Object modelId, String selectFields, String dimnum) {
        return null;
    }

    public static DynamicObject queryMemberNameByNumber(Object memberKeyByDimNum, Long modelId, String dimmember) {
        return null;
    }

    public static Dimension getDimension(Long modelId, Object number) {
        List<DynamicObject> dims = kd.bos.runner.Store.find("epm_dimension", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("number", "=", number)}, null, 1);
        if (dims.isEmpty()) {
            return null;
        }
        Dimension d = Dimension.loadFromDynamicobject(dims.get(0));
        d.setMemberModel(dims.get(0).getString("membermodel"));
        return d;
    }

    public static List<DynamicObject> getUserDefineDimensionList(Long modelId, boolean flag) {
        return new java.util.ArrayList<>(queryAllUserDefineDimension(modelId, "id,number,name,dseq"));
    }

    public static Map<String, String> getUserDefineDimensionNumAndNameByModel(Long modelId, boolean flag) {
        Map<String, String> nameByNumber = new java.util.LinkedHashMap<>();
        queryAllUserDefineDimension(modelId, "number,name").forEach(d -> nameByNumber.put(d.getString("number"), d.getString("name")));
        return nameByNumber;
    }

    public static List<Dimension> getDimensionByModel(long modelId) {
        return null;
    }

    public static List<DynamicObject> getUserDefineDimensionList(long modelId, boolean flag) {
        return null;
    }

    public static DynamicObjectCollection queryAllUserDefineDimension(Long modelId, String selectFields) {
        return kd.bos.servicehelper.QueryServiceHelper.query("epm_dimension", selectFields, new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("issysdimension", "!=", true)});
    }

    public static DynamicObject queryDimensionById(Long modelid, long dimensionId, String selectFields) {
        return null;
    }

    public static DynamicObject queryDimensionBySeq(int seq, Long modelid, String selectFields) {
        return null;
    }

    public static Long queryMemberRootId(long modelId, Long dimensionId, String dimensionModel) {
        return null;
    }

    public static Map<String, List<TreeNode>> queryShareMemberGroupByParentId(long modelId, long dimensionId, String shareFields) {
        return null;
    }

    public static List<DynamicObject> queryAllView(long modelId, long dimensionId, String selectFields) {
        return null;
    }

    /** The mapped field of a new dimension of the model: "dim" and one more than the highest taken ("dim12" takes 12). */
    public static String getMappedSeq(Long modelId) {
        int max = 0;
        for (DynamicObject dim : kd.bos.runner.Store.find("epm_dimension", new kd.bos.orm.query.QFilter("model.id", "=", modelId), null, 0)) {
            String mapped = dim.getString("fieldmapped");
            max = mapped != null && mapped.matches("dim\\d+") ? Math.max(max, Integer.parseInt(mapped.substring(3))) : max;
        }
        return "dim" + (max + 1);
    }

    /** The seq of a new dimension of the model: its dimensions' highest dseq + 1. */
    public static Object getDimSeq(Long modelId) {
        return kd.bos.runner.Store.find("epm_dimension", new kd.bos.orm.query.QFilter("model.id", "=", modelId), null, 0).stream()
                .mapToInt(d -> d.getInt("dseq")).max().orElse(0) + 1;
    }

    public static DynamicObject queryMemberByNumber(String entity, Long modelId, long dimensionId, String dimNumber, String selectFields) {
        return null;
    }

    public static DynamicObject queryMemberIdByNumber(String entityNumber, long modelId, String number) {
        return null;
    }

    public static DynamicObject createCurrencyMember(long modelId, long diemsionId, Object number, Object name, Long rootMemberId, Object source, int dseq) {
        return null;
    }

    public static Set<Long> getAllChildrenId(Object _entityNumber, Object modelId, Object dimensionId, Object viewId, Object cutMemberId, boolean includeSelf) {
        Set<Long> ids = new java.util.HashSet<>();
        getAllChildrenObject((String) _entityNumber, ((Number) modelId).longValue(), ((Number) dimensionId).longValue(),
                ((Number) cutMemberId).longValue(), "id", includeSelf).forEach(m -> ids.add(((Number) m.get("id")).longValue()));
        return ids;
    }

    /** The highest dseq among the parent's children (in the view for eb_viewmember) plus one. */
    public static int getDSeq(Object id, String memberModel, Object viewId) {
        List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>(List.of(new kd.bos.orm.query.QFilter("parent", "=", id)));
        if ("eb_viewmember".equals(memberModel)) {
            filters.add(new kd.bos.orm.query.QFilter("view", "=", viewId));
        }
        return kd.bos.runner.Store.find(memberModel, filters, null, 0).stream().mapToInt(m -> m.getInt("dseq")).max().orElse(0) + 1;
    }

    public static void updateIsLeafByParentId(Long[] parentIds, long modelId, long dimensionId, String _entityNumber) {
        updateIsLeafByParentId(parentIds, Long.valueOf(modelId), Long.valueOf(dimensionId), _entityNumber);
    }

    public static List<DynamicObject> queryChildren(String selectFields, Object parentId, String _entityNumber) {
        return null;
    }

    public static DynamicObjectCollection queryAllUserDefineDimension(long modelId, String selectFields) {
        return queryAllUserDefineDimension(Long.valueOf(modelId), selectFields);
    }

    /** Each parent member is a leaf again when no member of the entity has it as parent any more, else not. */
    public static void updateIsLeafByParentId(Long[] parentIds, Long modelId, Long dimensionId, String entityNumber) {
        for (Long parentId : parentIds) {
            DynamicObject parent = parentId == null ? null : kd.bos.runner.Store.byId(entityNumber, parentId);
            if (parent != null) {
                parent.set("isleaf", kd.bos.runner.Store.find(entityNumber, new kd.bos.orm.query.QFilter("parent.id", "=", parentId), null, 1).isEmpty());
            }
        }
    }

    public static List<DynamicObject> queryAllDim(Object model, String selectFields) {
        return kd.bos.servicehelper.QueryServiceHelper.query("epm_dimension", selectFields,
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", model)});
    }

    public static DynamicObjectCollection queryDimensionByIds(Long modelId, List dims, String selectFields) {
        return queryDimensionByIds(modelId, (Long[]) dims.stream().map(kd.epm.eb.common.utils.IDUtils::toLong).toArray(Long[]::new), selectFields);
    }

    /** The descendants (includeSelf: and the member itself) of a member among the records of the entity in the runner's store, linked by their parent field, each as a map of the fields. */
    public static List<Map<String, Object>> getAllChildrenObject(String entityNumber, long modelId, long dimensionId, long selectMemberId, String fields, boolean includeSelf) {
        List<Map<String, Object>> found = new java.util.ArrayList<>();
        java.util.Deque<Long> parents = new java.util.ArrayDeque<>(List.of(selectMemberId));
        List<DynamicObject> all = kd.bos.runner.Store.find(entityNumber, new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("dimension", "=", dimensionId)}, "dseq", 0);
        for (DynamicObject m : all) {
            if (includeSelf && m.getLong("id") == selectMemberId) {
                found.add(fieldsOf(m, fields));
            }
        }
        while (!parents.isEmpty()) {
            long parent = parents.pop();
            for (DynamicObject m : all) {
                if (m.getLong("parent") == parent && m.getLong("id") != parent) {
                    found.add(fieldsOf(m, fields));
                    parents.add(m.getLong("id"));
                }
            }
        }
        return found;
    }

    private static Map<String, Object> fieldsOf(DynamicObject m, String fields) {
        Map<String, Object> values = new java.util.LinkedHashMap<>();
        for (String f : fields.split(",")) {
            Object v = m.get(f.trim());
            values.put(f.trim(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return values;
    }

    public static List<DynamicObject> queryAllView(Long modelId, Object id, String selectFields) {
        return kd.bos.runner.Store.find("eb_dimensionview", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("dimension", "=", id)}, null, 0);
    }

    public static DynamicObjectCollection queryDimensionByIds(Object modelId, Long[] dimensionIds, String selectFields) {
        return kd.bos.servicehelper.QueryServiceHelper.query("epm_dimension", selectFields, new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("id", "in", java.util.Arrays.asList(dimensionIds))});
    }

    public static void initDimensionDyObject(DynamicObject member, DynamicObject user, Date createTime) {
    }

    public static List<Long> getViewMemberIds(Long modelId, Long viewId) {
        return null;
    }

    public static <T> String buildRangeF7ShowStr(kd.epm.eb.common.cache.impl.Dimension dimension, List<T> dataIntegrationMemberPojoList, Function<T, ?> memberFunc, Function<T, ?> scopeFunc, Long viewId, IModelCacheHelper modelCacheHelper) {
        return null;
    }
}
