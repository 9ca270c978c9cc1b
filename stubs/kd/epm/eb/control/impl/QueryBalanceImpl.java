// Stand-in, not the real class: only what this project calls; queryMemberBalance gives the balances of the budget-control
// stand-in that the member query of its ControlParameter meets.
package kd.epm.eb.control.impl;

import java.util.Collection;
import kd.epm.eb.control.face.IBudgetBalance;

public class QueryBalanceImpl {

    public QueryBalanceImpl() {
    }

    private Object parameter;

    public QueryBalanceImpl(Object parameter) {
        this.parameter = parameter;
    }

    public Collection<IBudgetBalance> queryMemberBalance() {
        CalcMemberParameter query = ((ControlParameter) parameter).calcParameter;
        return new kd.epm.eb.control.BgControlCallerImpl().queryBalance(query.modelId, query.members, query.types, true);
    }
}
