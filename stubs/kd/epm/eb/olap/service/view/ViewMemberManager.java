// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
// deleteDimMember / deleteViewMember delete a member with its descendants (by parent) from the dimension's member
// entity (and its view members) / from the view, in the runner's store, and give their numbers.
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

    public Long getViewMemberByDimMemberId(Long modelId, Long dimensionId, Long viewId, Long longValue) {
        return null;
    }

    public void insertViewMemberToRawView(Long id, String dimnumber, Long viewId, String parentNumber, List dimensionViewMembers) {
    }

    public List<DynamicObject> queryViewMemberByNumber(Long modelId, String dimNumber, Long viewId, List numbers, String string) {
        return null;
    }

    public DimensionViewMember buildViewMemberByOldMember(DynamicObject dynamicObject, Long id, long value, boolean flag) {
        return null;
    }

    public void insertViewAndDimMember(Object modelId, String number, Long id, ArrayList dimensionViewMembers) {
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
        Set<String> numbers = deleteTree(dimension.getString("membermodel"), kd.bos.runner.Store.byId(dimension.getString("membermodel"), id2), ids);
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

    public void syncViewMember(Long modelId, String string, Long viewId, Object object) {
    }

    public void updateViewMemberDisableOrEnable(Set ids, boolean disable, Long modelId, String dimensionNumber, Long longValue) {
    }

    public List<DynamicObject> queryViewMemberByNumber(long modelId, String dimNumber, Long viewId, List numbers, String string) {
        return null;
    }

    public void insertViewAndDimMember(Long modelId, String number, Long viewId, List dimensionViewMembers) {
    }

    public void insertViewAndDimMember(Long modelId, String number, long viewId, List dimensionViewMembers) {
    }
}
