// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dimension.multidimrelation.domain;

import java.util.Map;

public class BillAllMultiRelationDomain {

    public boolean columnKeyIsMainColumn(String key) {
        return false;
    }

    public Map<String, kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationScheme> getSchemeMap() {
        return null;
    }
}
