// Stand-in, not the real class: only what this project calls, with plain defaults; no filter scheme is saved.
package kd.bos.servicehelper.filter;

import java.util.List;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;

public class FilterServiceHelper {

    public static List<FilterScheme> getSchemeList(String formId) {
        return new java.util.ArrayList<>();
    }

    public static QFilter getQFilterByFilterScheme(FilterScheme filterScheme, String formId, Object object) {
        return null;
    }
}
