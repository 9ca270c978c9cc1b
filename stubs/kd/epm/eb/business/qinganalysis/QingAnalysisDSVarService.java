// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.qinganalysis;

import java.util.List;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVar;

public class QingAnalysisDSVarService {

    public static QingAnalysisDSVarService getInstance() {
        return null;
    }

    public List<QingAnalysisDSVar> query(Long qingDsId) {
        return null;
    }

    public List<QingAnalysisDSVar> queryVarConf(Long modelId, Long qingDsId) {
        return null;
    }
}
