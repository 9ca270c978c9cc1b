// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service.biztemplate;

import java.util.List;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

public class CalcBizTemplate {

    public static CalcBizTemplate newInstance() {
        return null;
    }

    public void setReturnChangeData(Object flag) {
    }

    public List<BGCell> doService(AlgoCalcRequest request) {
        return null;
    }
}
