// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.impl;

import java.util.Collection;
import kd.epm.eb.control.face.IBudgetBalance;

public class QueryBalanceImpl {

    public QueryBalanceImpl() {
    }

    public QueryBalanceImpl(Object parameter) {
    }

    public Collection<IBudgetBalance> queryMemberBalance() {
        return null;
    }
}
