// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.olap.service;

import java.util.List;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

public class OlapCommService {

    public static OlapCommService getInstance() {
        return new OlapCommService();
    }

    public void save(SaveRequest saveRequest) {
    }

    public List<BGCell> queryList(QueryRequest request) {
        return null;
    }

    public List<BGCell> calcAndSave(AlgoCalcRequest algoCalcRequest) {
        return null;
    }

    public List<BGCell> queryLeafList(QueryRequest queryRequest) {
        return null;
    }
}
