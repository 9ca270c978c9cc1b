// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.qinganalysis;

import java.util.List;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVar;

public class QingAnalysisDSVarService {

    public static QingAnalysisDSVarService getInstance() {
        return new QingAnalysisDSVarService();
    }

    public List<QingAnalysisDSVar> query(Long qingDsId) {
        return null;
    }

    public List<QingAnalysisDSVar> queryVarConf(Long modelId, Long qingDsId) {
        return null;
    }
}
