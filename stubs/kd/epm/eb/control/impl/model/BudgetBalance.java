// Stand-in, not the real class: only what this project calls, with plain defaults; a balance is a control parameter.
package kd.epm.eb.control.impl.model;

import kd.epm.eb.common.model.Member;

public class BudgetBalance extends ControlParam {

    public Member getMember(boolean isBudget, String accountDimNumber) {
        return null;
    }
}
