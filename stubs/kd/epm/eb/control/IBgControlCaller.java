// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control;

import java.util.Collection;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.face.IBudgetBalance;

public interface IBgControlCaller {

    default Collection<IBudgetBalance> queryBalance(DynamicObject clone) {
        return null;
    }

    default Collection<IBudgetBalance> queryBalance(String entityNumber, String bizId) {
        return null;
    }

    default void closeBudget(String entityNumber, String bizId, String operation) {
    }

    default void returnBudget(String entityNumber, String bizId, String operation) {
    }

    default Object getQueryField(String entityNumber) {
        return null;
    }

    default void requestBudgetUser(DynamicObject bill, String operation) {
    }

    default void reopenBudget(List billInfos) {
    }
}
