// Stand-in, not the real class: only what this project calls; queryAllUsersByGroupId gives the group's members, its
// bos_usergroupstaff records (user, usergroup) of the store.
package kd.epm.eb.model.serviceHelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class UserDistributeServiceHelper {

    public static DynamicObjectCollection queryAllUsersByGroupId(Long usid) {
        DynamicObjectCollection users = new DynamicObjectCollection();
        users.addAll(kd.bos.runner.Store.find("bos_usergroupstaff", new kd.bos.orm.query.QFilter("usergroup", "=", usid), null, 0));
        return users;
    }
}
