// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.utils.viewgroup;

import java.util.List;

public class ViewGroupServiceHelper {

    public static ViewGroupServiceHelper getInstance() {
        return new ViewGroupServiceHelper();
    }

    public boolean isSameGroupIdByViews(List viewIds) {
        return false;
    }

    public Object getAllViewByGroupId(List groupIds) {
        return null;
    }
}
