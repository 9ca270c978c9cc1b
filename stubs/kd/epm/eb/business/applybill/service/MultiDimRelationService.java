// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.applybill.service;

import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.dimension.multidimrelation.domain.BillAllMultiRelationDomain;

public class MultiDimRelationService {

    public BillAllMultiRelationDomain getMultiDimRelationList(BgApplyENtryInfo bgApplyENtryInfo, Long modelId) {
        return null;
    }

    public static MultiDimRelationService getInstance() {
        return new MultiDimRelationService();
    }
}
