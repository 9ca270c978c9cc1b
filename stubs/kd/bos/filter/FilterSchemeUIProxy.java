// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.filter;

import java.util.HashMap;
import java.util.List;

public class FilterSchemeUIProxy {

    public FilterSchemeUIProxy() {
    }

    public FilterSchemeUIProxy(Object view, Object filterModel, String entityId, String filterKey, HashMap customParams, String entityId2) {
    }

    public void loadSchemeList(List filterSchemes, List sharedSchemes, boolean flag, Object codeType) {
    }
}
