// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
// deleteDimMember / deleteViewMember delete a member with its descendants (by parent) from the dimension's member
// entity (and its view members; the parent a leaf again without children) / from the view, in the runner's store, and give their numbers; insertViewAndDimMember
// adds the view members to the view and, where a member's id is not in the dimension's member entity yet, the member;
// insertViewMemberToRawView does so for new members under the member of the parent number; queryViewMemberByNumber
// gives the view members of those numbers.
package kd.epm.eb.olap.service.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

public class ViewMemberManager {

    public static ViewMemberManager getInstance() {
        return new ViewMemberManager();
    }

    public Long getViewMemberByDimMemberId(Long modelId, Long dimensionId, Long viewId, Long dimMemberId) {
        return null;
    }

    /** New members (no id yet) under the dimension's member of parentNumber, into the member entity and the view. */
    public void insertViewMemberToRawView(Long id, String dimnumber, Long viewId, String parentNumber, List dimensionViewMembers) {
        DynamicObject dimension = kd.bos.runner.Store.find("epm_dimension", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("model.id", "=", id),
                new kd.bos.orm.query.QFilter("number", "=", dimnumber)}, null, 1).stream().findFirst().orElse(null);
        DynamicObject parent = dimension == null ? null : kd.bos.runner.Store.find(dimension.getString("membermodel"), new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("dimension.id", "=", dimension.getPkValue()), new kd.bos.orm.query.QFilter("number", "=", parentNumber)}, null, 1).stream().findFirst().orElse(null);
        for (Object o : dimensionViewMembers) {
            DimensionViewMember member = (DimensionViewMember) o;
            if (member.getMemberId() == null) {
                member.setMemberId(kd.bos.runner.Store.newId());
                member.setParentMemberId(parent == null ? null : parent.getPkValue());
                member.setIsLeaf(true);
            }
        }
        insert(id, dimnumber, viewId, dimensionViewMembers);
    }

    /** The view members of the view (none given: of no view) of that dimension with those numbers. */
    public List<DynamicObject> queryViewMemberByNumber(Long modelId, String dimNumber, Long viewId, List numbers, String selectFields) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : kd.bos.runner.Store.find("eb_viewmember", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("model.id", "=", modelId)}, null, -1)) {
            DynamicObject view = row.getDynamicObject("view");
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (dimension != null && dimNumber.equals(dimension.getString("number")) && numbers.contains(row.getString("number"))
                    && (view == null ? viewId == null || viewId == 0L : view.getPkValue().equals(viewId))) {
                found.add(row);
            }
        }
        return found;
    }

    public DimensionViewMember buildViewMemberByOldMember(DynamicObject dynamicObject, Long id, long value, boolean flag) {
        return null;
    }

    public void insertViewAndDimMember(Object modelId, String number, Long id, ArrayList dimensionViewMembers) {
        insert(modelId, number, id, dimensionViewMembers);
    }

    public void syncViewMember(long modelId, String number, Long viewId, Object object) {
    }

    public Set<String> deleteViewMember(long id, String number, Long viewId, Object id2) {
        return deleteTree("eb_viewmember", kd.bos.runner.Store.byId("eb_viewmember", id2), new java.util.ArrayList<>());
    }

    public Set<String> deleteDimMember(long id, String number, Object id2) {
        DynamicObject dimension = kd.bos.runner.Store.find("epm_dimension", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("model.id", "=", id),
                new kd.bos.orm.query.QFilter("number", "=", number)}, null, 1).stream().findFirst().orElse(null);
        if (dimension == null) {
            return new java.util.LinkedHashSet<>();
        }
        List<Object> ids = new ArrayList<>();
        DynamicObject member = kd.bos.runner.Store.byId(dimension.getString("membermodel"), id2);
        DynamicObject parent = member == null || member.getDynamicObject("parent") == null ? null
                : kd.bos.runner.Store.byId(dimension.getString("membermodel"), member.getDynamicObject("parent").getPkValue());
        Set<String> numbers = deleteTree(dimension.getString("membermodel"), member, ids);
        if (parent != null) { // a leaf again without children, as the paste sets it
            parent.set("isleaf", kd.bos.runner.Store.find(dimension.getString("membermodel"), new kd.bos.orm.query.QFilter("parent.id", "=", parent.getPkValue()), null, 1).isEmpty());
        }
        if (!ids.isEmpty()) {
            kd.bos.runner.Store.delete("eb_viewmember", new kd.bos.orm.query.QFilter("memberid", "in", ids));
        }
        return numbers;
    }

    /** Deletes the member and, depth first, the members whose parent it is; collects their ids. */
    private static Set<String> deleteTree(String entity, DynamicObject member, List<Object> ids) {
        Set<String> numbers = new java.util.LinkedHashSet<>();
        if (member == null) {
            return numbers;
        }
        for (DynamicObject child : kd.bos.runner.Store.find(entity, new kd.bos.orm.query.QFilter("parent.id", "=", member.getPkValue()), null, 0)) {
            numbers.addAll(deleteTree(entity, child, ids));
        }
        ids.add(member.getPkValue());
        numbers.add(member.getString("number"));
        kd.bos.runner.Store.delete(entity, java.util.List.of(member.getPkValue()));
        return numbers;
    }

    public void syncViewMemberDeq(long id, String number, Long viewId, DynamicObject parent) {
    }

    public void syncViewMember(Long modelId, String dimNumber, Long viewId, Object object) {
    }

    public void updateViewMemberDisableOrEnable(Set ids, boolean disable, Long modelId, String dimensionNumber, Long viewId) {
    }

    public List<DynamicObject> queryViewMemberByNumber(long modelId, String dimNumber, Long viewId, List numbers, String selectFields) {
        return queryViewMemberByNumber(Long.valueOf(modelId), dimNumber, viewId, numbers, selectFields);
    }

    public void insertViewAndDimMember(Long modelId, String number, Long viewId, List dimensionViewMembers) {
        insert(modelId, number, viewId, dimensionViewMembers);
    }

    public void insertViewAndDimMember(Long modelId, String number, long viewId, List dimensionViewMembers) {
        insert(modelId, number, viewId, dimensionViewMembers);
    }

    /** Each view member (its values, DimensionViewMember) into eb_viewmember of the view, a new member id also into the member entity; a parent is no leaf. */
    private static void insert(Object modelId, String number, Object viewId, List<?> dimensionViewMembers) {
        DynamicObject dimension = kd.bos.runner.Store.find("epm_dimension", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("model.id", "=", modelId),
                new kd.bos.orm.query.QFilter("number", "=", number)}, null, 1).stream().findFirst().orElse(null);
        String memberModel = dimension == null ? null : dimension.getString("membermodel");
        for (Object o : dimensionViewMembers) {
            java.util.Map<String, Object> v = ((DimensionViewMember) o).values();
            DynamicObject viewMember = kd.bos.runner.Store.newObject("eb_viewmember");
            DynamicObject member = memberModel == null ? null : kd.bos.runner.Store.byId(memberModel, v.get("memberId"));
            if (member == null && memberModel != null) {
                member = kd.bos.runner.Store.newObject(memberModel);
                member.set("id", v.get("memberId"));
                DynamicObject parent = kd.bos.runner.Store.byId(memberModel, v.get("parentMemberId"));
                fill(member, v, dimension, parent == member ? null : parent);
                member.set("createdate", new java.util.Date());
                kd.bos.runner.Store.save(member);
            }
            viewMember.set("id", v.get("viewMemberId"));
            fill(viewMember, v, dimension, kd.bos.runner.Store.byId("eb_viewmember", v.get("parentId")));
            viewMember.set("view", kd.bos.runner.Store.byId("eb_dimensionview", viewId));
            viewMember.set("memberid", v.get("memberId"));
            for (String field : new String[] {"showNumber", "aggoprt", "disable", "refview", "viewMembersource", "currency", "simpleName"}) {
                if (v.containsKey(field)) {
                    viewMember.set(field.toLowerCase(), v.get(field));
                }
            }
            kd.bos.runner.Store.save(viewMember);
        }
    }

    private static void fill(DynamicObject record, java.util.Map<String, Object> v, DynamicObject dimension, DynamicObject parent) {
        record.set("model", dimension == null ? null : dimension.get("model"));
        record.set("dimension", dimension);
        for (String field : new String[] {"number", "name", "longNumber", "level", "dseq", "isLeaf", "enable", "membersource"}) {
            record.set(field.toLowerCase(), v.get(field));
        }
        if (parent != null) {
            record.set("parent", parent);
            parent.set("isleaf", false);
        }
    }
}
