// Stand-in, not the real class: only what this project calls; getSubOrgByParentId reads the store's org structure
// (bos_org_structure) of the view of that tree type: the orgs under the parent (an empty parent id: the view's top orgs).
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrgTreeUtils {

    public static DynamicObjectCollection getSubOrgByParentId(String parentId, String orgSource, Object object, String orderBy, boolean check) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("view.treetype", "=", orgSource);
        filter.and(parentId == null || parentId.isEmpty() ? new kd.bos.orm.query.QFilter("parent", "is null", null) : new kd.bos.orm.query.QFilter("parent.id", "=", Long.valueOf(parentId)));
        return kd.bos.runner.Store.query("bos_org_structure", "org.id org,org.name name,org.number number,longnumber,level,isleaf", filter, orderBy, 0);
    }
}
