// Stand-in, not the real class: getOrCreate(model id) gives a cache over the model read from the runner's store
// (see Model.of): dimensions by id or number, members by id or number in any view (views are not kept: view ids are
// ignored but by getRootMember(dim, view), the root of the view's eb_viewmember records where it has some, by getMember(dim, view, number), a ViewMember of that view, and getMember(dim, view, number, range), which takes the member of the view's eb_viewmember records, and view maps are empty, but a business model's views are those of its view entry in the store), parents, children and leaves, a member with its range (getMember(dim, view, number, range)), members by numbers (getMembers(dim, view, numbers)), getMemberByAnyView(business model, dim, number), the members of a level between two or at an offset (getMemberBetween, getMemberOffset). Other members keep plain defaults.
package kd.epm.eb.common.cache;

import java.util.List;
import kd.epm.eb.common.cache.impl.Member;

public class ModelCacheContext implements IModelCacheHelper {

    private final kd.epm.eb.common.cache.impl.Model model;

    private ModelCacheContext(kd.epm.eb.common.cache.impl.Model model) {
        this.model = model;
    }

    private static ModelCacheContext of(Object modelId) {
        Object id = modelId instanceof String && ((String) modelId).matches("-?\\d+") ? Long.valueOf((String) modelId) : modelId;
        return id instanceof Number ? new ModelCacheContext(kd.epm.eb.common.cache.impl.Model.of(((Number) id).longValue())) : null;
    }

    @Override
    public kd.epm.eb.common.cache.impl.Model getModelobj() {
        return model;
    }

    @Override
    public java.util.List<kd.epm.eb.common.cache.impl.Dimension> getDimensionList() {
        return model.getDimension();
    }

    @Override
    public java.util.List<kd.epm.eb.common.cache.impl.Dimension> getDimensionList(Object rangeDimArr) {
        if (rangeDimArr instanceof String[]) { // dimension numbers: those dimensions of the model, in that order
            return java.util.Arrays.stream((String[]) rangeDimArr).map(this::getDimension).filter(java.util.Objects::nonNull).collect(java.util.stream.Collectors.toList());
        }
        return model.getDimension();
    }

    @Override
    public java.util.List<kd.epm.eb.common.cache.impl.Dimension> getDimensionListByBusModel(Object bizModelId) {
        return model.getDimension();
    }

    @Override
    public java.util.Map<Long, kd.epm.eb.common.cache.impl.Dimension> getDimensions() {
        return model.getDimensions();
    }

    @Override
    public java.util.Map<Long, kd.epm.eb.common.cache.impl.Dimension> getDimensionMapById() {
        return model.getDimensions();
    }

    @Override
    public java.util.Map<String, kd.epm.eb.common.cache.impl.Dimension> getDimensionMap() {
        java.util.Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap = new java.util.LinkedHashMap<>();
        model.getDimension().forEach(d -> dimensionMap.put(d.getNumber(), d));
        return dimensionMap;
    }

    @Override
    public String[] getDimensionNums() {
        return model.getDimension().stream().map(kd.epm.eb.common.cache.impl.Dimension::getNumber).toArray(String[]::new);
    }

    @Override
    public String[] getDimensionNums(Object datasetId) {
        return getDimensionNums();
    }

    /** A data set's dimensions: all the model's (data sets are not kept). */
    @Override
    public java.util.Map<String, kd.epm.eb.common.cache.impl.Dimension> getDimensionMap(Object datasetId) {
        return getDimensionMap();
    }

    /** The dimension with this id (a number) or number (a string), or null. */
    @Override
    public kd.epm.eb.common.cache.impl.Dimension getDimension(Object dimensionId) {
        return dimensionId instanceof Number ? model.getDimensions().get(((Number) dimensionId).longValue()) : model.getDimension(String.valueOf(dimensionId));
    }

    /** The members of the dimension on the level of this one, in sequence. */
    private List<Member> sameLevel(Object dimNumber, Object number) {
        Member member = getMember(dimNumber, null, number);
        List<Member> level = new java.util.ArrayList<>();
        if (member != null) {
            getDimension(dimNumber).getAllMembers().stream().filter(m -> m.getLevel() == member.getLevel()).forEach(level::add);
            level.sort(java.util.Comparator.comparingInt(Member::getSeq));
        }
        return level;
    }

    /** The members of the level of the start member, in sequence from the start to the end member (both included). */
    @Override
    public List<Member> getMemberBetween(Object number, Object startNumber, Object endNumber, boolean flag) {
        List<Member> level = sameLevel(number, startNumber);
        List<String> numbers = level.stream().map(Member::getNumber).collect(java.util.stream.Collectors.toList());
        int from = numbers.indexOf(String.valueOf(startNumber));
        int to = numbers.indexOf(String.valueOf(endNumber));
        return from < 0 || to < from ? new java.util.ArrayList<>() : new java.util.ArrayList<>(level.subList(from, to + 1));
    }

    /** The member that many places after (before, when negative) this one on its level, in sequence; null past either end. */
    @Override
    public Member getMemberOffset(Object number, String bgStartNumber, int value) {
        List<Member> level = sameLevel(number, bgStartNumber);
        List<String> numbers = level.stream().map(Member::getNumber).collect(java.util.stream.Collectors.toList());
        int at = numbers.indexOf(bgStartNumber) + value;
        return numbers.contains(bgStartNumber) && at >= 0 && at < level.size() ? level.get(at) : null;
    }

    /** The member of the dimension (id or number) with this id (a number) or number (a string), or null; with a view id, as a ViewMember of that view. */
    @Override
    public Member getMember(Object dimNumber, Object value, Object memberId) {
        kd.epm.eb.common.cache.impl.Dimension dim = getDimension(dimNumber);
        Member member = dim == null ? null : dim.getMember(memberId);
        Long viewId = value == null ? null : kd.epm.eb.common.utils.IDUtils.toLong(value);
        return member == null || viewId == null || viewId == 0L ? member : new kd.epm.eb.common.cache.impl.ViewMember(member, viewId);
    }

    @Override
    public Member getMember(Object key, Object memberId) {
        return getMember(key, null, memberId);
    }

    /** The member of the dimension with this number (in the view where it has one of its members) and those of the range around it, as getMemberSort gives them. */
    @Override
    public List<Member> getMember(Object dimensionNum, Object viewId, Object dimensionNum2, Object index) {
        kd.epm.eb.common.cache.impl.Dimension dim = viewId == null ? null : getDimension(dimensionNum);
        Member member = dim == null ? null : dim.getViewMembers(viewId).stream().filter(m -> m.getNumber().equals(String.valueOf(dimensionNum2))).findFirst().orElse(null);
        member = member != null ? member : getMember(dimensionNum, null, dimensionNum2);
        return inRange(member, index);
    }

    /**
     * The members of the member in the range, in tree order: itself (ONLY), its children (DIRECTSUB_EXCLUDE, with itself
     * DIRECTSUB), all below it (ALL_EXCLUDE, with itself ALL), its leaves (ALL_DETAIL, with itself ALL_DETAIL_INCLUDE), the non-leaves below it (ALL_NOTDETAIL),
     * itself and its ancestors up to the root, nearest first (ANCESTOR); any other range gives it with all below it.
     */
    @Override
    public List<Member> getMemberSort(Object dimensionNumber, Object viewId, Object memberNumber, Object range) {
        return inRange(getMember(dimensionNumber, null, memberNumber), range);
    }

    private static List<Member> inRange(Member member, Object range) {
        kd.epm.eb.common.enums.RangeEnum scope = kd.epm.eb.common.enums.RangeEnum.getRangeByVal(range);
        List<Member> found = new java.util.ArrayList<>();
        if (member == null) {
            return found;
        }
        if (scope == kd.epm.eb.common.enums.RangeEnum.ONLY) {
            found.add(member);
        } else if (scope == kd.epm.eb.common.enums.RangeEnum.ANCESTOR) {
            for (Member m = member; m != null; m = m.getParent()) {
                found.add(m);
            }
        } else if (scope == kd.epm.eb.common.enums.RangeEnum.DIRECTSUB_EXCLUDE || scope == kd.epm.eb.common.enums.RangeEnum.DIRECTSUB) {
            if (scope == kd.epm.eb.common.enums.RangeEnum.DIRECTSUB) {
                found.add(member);
            }
            found.addAll(member.getChildren());
        } else {
            boolean notDetail = scope == kd.epm.eb.common.enums.RangeEnum.ALL_NOTDETAIL;
            boolean self = scope != kd.epm.eb.common.enums.RangeEnum.ALL_EXCLUDE && scope != kd.epm.eb.common.enums.RangeEnum.ALL_DETAIL && !notDetail;
            boolean detail = scope == kd.epm.eb.common.enums.RangeEnum.ALL_DETAIL || scope == kd.epm.eb.common.enums.RangeEnum.ALL_DETAIL_INCLUDE;
            for (Member m : member.getAllMembers()) {
                if ((m != member || self) && (!detail || m.isLeaf() || m == member) && !(notDetail && m.isLeaf())) {
                    found.add(m);
                }
            }
        }
        return found;
    }

    /** As getMember(dim, view, number, range) (the stand-in keeps no members of the platform's base data apart). */
    @Override
    public List<Member> getMemberIncludeCosmic(Object dimNumber, Object viewId, Object number, Object range) {
        return getMember(dimNumber, viewId, number, range);
    }

    /** A data set's view groups per dimension: none (views are not kept). */
    @Override
    public java.util.Map<String, List<Long>> getViewGroupViewsByDataSet(Long datasetId) {
        return new java.util.HashMap<>();
    }

    @Override
    public java.util.Map<String, List<Long>> getViewGroupViewsByDataSet(long datasetId) {
        return new java.util.HashMap<>();
    }

    @Override
    public java.util.Map<String, List<Long>> getViewGroupViewsByBusModel(Object busModelId) {
        return new java.util.HashMap<>();
    }

    /** The business model of a data set: its store record's businessmodel. */
    @Override
    public Long getBusModelByDataSet(Object datasetId) {
        kd.bos.dataentity.entity.DynamicObject set = kd.bos.runner.Store.byId("eb_dataset", datasetId);
        return set == null ? null : set.getLong("businessmodel");
    }

    @Override
    public Member getMemberByAnyView(Object number, Object oboMemberNumber) {
        return getMember(number, null, oboMemberNumber);
    }

    /** (business model, dimension number, member number or id): that member of the dimension. */
    @Override
    public Member getMemberByAnyView(Object bizModelId, Object entityNumber, Object entityId) {
        return getMember(entityNumber, null, entityId);
    }

    public List<Member> getMembers(Long viewId, String dimensionNumber) {
        kd.epm.eb.common.cache.impl.Dimension dim = getDimension(dimensionNumber);
        return dim == null ? new java.util.ArrayList<>() : dim.getAllMembers();
    }

    @Override
    public List<Member> getMembers(Object viewId, Object selectDimNumber) {
        return getMembers((Long) null, String.valueOf(selectDimNumber));
    }

    @Override
    public List<Member> getMembers(String dimNumber) {
        return getMembers((Long) null, dimNumber);
    }

    /** The members of the dimension (its number, or the dimension) with these numbers (a collection) or this number. */
    @Override
    public List<Member> getMembers(Object dimensionNumber, Object viewId, Object optionalNumber) {
        kd.epm.eb.common.cache.impl.Dimension dim = dimensionNumber instanceof kd.epm.eb.common.cache.impl.Dimension
                ? getDimension(((kd.epm.eb.common.cache.impl.Dimension) dimensionNumber).getNumber()) : getDimension(dimensionNumber);
        return dim == null ? new java.util.ArrayList<>() : dim.getMember(viewId, optionalNumber instanceof java.util.Collection ? (java.util.Collection<?>) optionalNumber : List.of(optionalNumber));
    }

    @Override
    public Member getRootMember(Object number, Object viewId) {
        kd.epm.eb.common.cache.impl.Dimension dim = viewId == null || Long.valueOf(0L).equals(kd.epm.eb.common.utils.IDUtils.toLong(viewId)) ? null : getDimension(number);
        List<Member> members = dim == null || dim.getViewMembers(viewId).isEmpty() ? getMembers((Long) null, String.valueOf(number)) : dim.getViewMembers(viewId);
        return members.stream().filter(m -> m.getParent() == null).findFirst().orElse(null);
    }

    /** The ancestors of the member, nearest first, with the member itself first when includeSelf. */
    @Override
    public List<Member> getParents(Object viewId, Member member, boolean includeSelf) {
        List<Member> parents = new java.util.ArrayList<>();
        for (Member m = includeSelf ? member : member.getParent(); m != null; m = m.getParent()) {
            parents.add(m);
        }
        return parents;
    }

    @Override
    public List<Member> getParents(Long orgView, Member member, Boolean includeSelf) {
        return getParents((Object) orgView, member, Boolean.TRUE.equals(includeSelf));
    }

    /** All members below the member, after the member itself when includeSelf. */
    @Override
    public List<Member> getChildren(Object member, boolean includeSelf) {
        List<Member> children = new java.util.ArrayList<>();
        if (member instanceof Member) {
            children.addAll(((Member) member).getAllMembers());
            if (!includeSelf) {
                children.remove(0);
            }
        }
        return children;
    }

    @Override
    public List<Member> getAllChildrenSort(Member member, boolean includeSelf) {
        List<Member> all = member.getAllMembers();
        return includeSelf ? all : all.subList(1, all.size());
    }

    @Override
    public List<Member> getLeaf(Member member) {
        return member.getLeaf();
    }

    @Override
    public java.util.Set<String> getLeafOfNumbers(Member member) {
        java.util.Set<String> numbers = new java.util.LinkedHashSet<>();
        member.getLeaf().forEach(m -> numbers.add(m.getNumber()));
        return numbers;
    }

    @Override
    public List<Member> getDetailChildren(Object member) {
        List<Member> leaves = ((Member) member).getLeaf();
        leaves.remove(member);
        return leaves;
    }

    @Override
    public java.util.Map<String, Long> getViewsByDataSet(Object datasetId) {
        return new java.util.HashMap<>();
    }

    @Override
    public java.util.Map<String, Long> getViewsByBusModel(Object bizModelId) {
        java.util.Map<String, Long> views = new java.util.HashMap<>();
        kd.bos.dataentity.entity.DynamicObject bizModel = kd.bos.runner.Store.byId("eb_businessmodel", bizModelId);
        if (bizModel != null) { // the business model's view entry: dimension → view
            for (kd.bos.dataentity.entity.DynamicObject row : bizModel.getDynamicObjectCollection("viewentry")) {
                if (row.getDynamicObject("dimension") != null && row.getLong("view") != 0L) {
                    views.put(row.getDynamicObject("dimension").getString("number"), row.getLong("view"));
                }
            }
        }
        return views;
    }

    /** The business model's views (getViewsByBusModel) and, for the model's other dimensions, their base view (the eb_dimensionview of source 1). */
    @Override
    public java.util.Map<String, Long> getViewsByBusModelIncludeBase(Long busModelId) {
        java.util.Map<String, Long> views = getViewsByBusModel(busModelId);
        kd.bos.runner.Store.find("eb_dimensionview", new kd.bos.orm.query.QFilter("model", "=", model.getId()).and(new kd.bos.orm.query.QFilter("source", "=", "1")), null, 0)
                .forEach(view -> views.putIfAbsent(view.getDynamicObject("dimension").getString("number"), view.getLong("id")));
        return views;
    }

    @Override
    public java.util.Map<String, Long> getViewsByBusModelIncludeBase(long businessModelId) {
        return getViewsByBusModelIncludeBase(Long.valueOf(businessModelId));
    }

    @Override
    public Long getViewByBusModelAndDimNumber(Object busModelId, Object dimNumber) { // the business model's view of that dimension
        return getViewsByBusModel(busModelId).get(String.valueOf(dimNumber));
    }

    @Override
    public List<Long> getViewGroupViewsByBusModelAndDimNumber(Object busModelId, Object dimNumber) {
        return new java.util.ArrayList<>();
    }

    public static void remove() {
    }

    public static ModelCacheContext getOrCreate(Object modelId) {
        return of(modelId);
    }

    public static void removeModel(Object modelId) {
    }

    public static IModelCacheHelper getOrCreate(Object modelId, boolean isCreate) {
        return of(modelId);
    }
}
