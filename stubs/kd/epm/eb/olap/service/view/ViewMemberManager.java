// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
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
        return null;
    }

    public Set<String> deleteDimMember(long id, String number, Object id2) {
        return null;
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
