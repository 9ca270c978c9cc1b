// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.List;

public class CalcMemberParameter {

    public CalcMemberParameter() {
    }

    public CalcMemberParameter(Long modelId, List members, Collection types) {
    }
}
