// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.impl.model;

import kd.epm.eb.common.model.Member;

public class BudgetBalance {

    public Object get(String string) {
        return null;
    }

    public Member getMember(boolean flag, String accountDimNumber) {
        return null;
    }
}
