// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.model.serviceHelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class UserDistributeServiceHelper {

    public static DynamicObjectCollection queryAllUsersByGroupId(Long usid) {
        return null;
    }
}
