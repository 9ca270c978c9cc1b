// Stand-in, not the real class: only what this project calls; it keeps the model, the member rows and the control types
// of a balance query (QueryBalanceImpl reads them).
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.List;

public class CalcMemberParameter {

    public CalcMemberParameter() {
    }

    Long modelId;
    List members;
    Collection types;

    public CalcMemberParameter(Long modelId, List members, Collection types) {
        this.modelId = modelId;
        this.members = members;
        this.types = types;
    }
}
