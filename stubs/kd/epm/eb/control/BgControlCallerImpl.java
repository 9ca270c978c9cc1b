// Stand-in, not the real class: the budget control engine; no control rule exists in the stand-in, so an
// occupation or execution is never controlled (DONTCONTROL) and no balance is found.
package kd.epm.eb.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlResult;

public class BgControlCallerImpl implements IBgControlCaller {

    public BgControlCallerImpl() {
    }

    public Collection<IControlParam> queryDimensionMemberBySetFiled(DynamicObject dynamicObject, Set applyValue) {
        return null;
    }

    public IControlResult executeBudget(List valueMap, String upstreamId, Boolean isdelEntry, List writeOffMap, String budgetappliernumber) {
        return NOT_CONTROLLED;
    }

    private static final IControlResult NOT_CONTROLLED = new IControlResult() {
        @Override
        public kd.epm.eb.control.eums.ControlResultEnum getResult() {
            return kd.epm.eb.control.eums.ControlResultEnum.DONTCONTROL;
        }
    };

    public void closeBudget(List valueMap, String budgetappliernumber) {
    }

    public Collection<IBudgetBalance> queryBalance(List valueMap) {
        return new ArrayList<>();
    }

    public IControlResult occupationBudget(List valueMap, String upstreamId, Boolean isdelEntry, List writeOffMap, String budgetappliernumber, Boolean isNegativeOcc) {
        return NOT_CONTROLLED;
    }

    public Collection<IBudgetBalance> queryBalance(Long modelId, List controlMembers, List types, boolean flag, boolean flag2, Long bizModelId) {
        return null;
    }

    public Collection<IBudgetBalance> queryBalance(Object modelid, List dimlist, Collection type, boolean flag) {
        return new ArrayList<>();
    }

    public Map<String, List<IBudgetBalance>> queryMapping(String key, Set value, long formModelId) {
        return null;
    }

    public Collection<IBudgetBalance> queryBalance(long modelid, List dimlist, Collection type) {
        return null;
    }
}
