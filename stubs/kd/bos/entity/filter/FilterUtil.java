// Stand-in, not the real class: only what this project calls, with plain defaults; buildDataPermissionFilter: no filter.
package kd.bos.entity.filter;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class FilterUtil {

    public static List<QFilter> buildDataPermissionFilter(String baseDataKey, boolean flag, boolean flag2) {
        return new java.util.ArrayList<>(); // no data permission restricts the user
    }
}
