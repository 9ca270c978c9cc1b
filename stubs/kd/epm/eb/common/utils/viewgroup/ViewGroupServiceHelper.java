// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.viewgroup;

import java.util.List;

public class ViewGroupServiceHelper {

    public static ViewGroupServiceHelper getInstance() {
        return null;
    }

    public boolean isSameGroupIdByViews(List list) {
        return false;
    }

    public Object getAllViewByGroupId(List list) {
        return null;
    }
}
