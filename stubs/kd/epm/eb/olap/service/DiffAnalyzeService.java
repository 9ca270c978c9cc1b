// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.olap.service;

import java.util.Map;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.service.request.DrillQueryRequest;

public class DiffAnalyzeService {

    public static DiffAnalyzeService getInstance() {
        return new DiffAnalyzeService();
    }

    public Map<MembersKey, Object[]> drill(DrillQueryRequest request) {
        return null;
    }
}
