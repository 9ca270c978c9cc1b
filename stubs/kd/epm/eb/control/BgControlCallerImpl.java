// Stand-in, not the real class: only what this project calls, with plain defaults.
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

public class BgControlCallerImpl {

    public BgControlCallerImpl() {
    }

    public Collection<IBudgetBalance> queryBalance(Long modelId, ArrayList arrayList, Object object, boolean flag, boolean flag2, Long bizModelId) {
        return null;
    }

    public Collection<IControlParam> queryDimensionMemberBySetFiled(DynamicObject dynamicObject, Set applyValue) {
        return null;
    }

    public IControlResult executeBudget(List valueMap, String upstreamId, Boolean isdelEntry, List writeOffMap, String budgetappliernumber) {
        return null;
    }

    public void closeBudget(List valueMap, String budgetappliernumber) {
    }

    public Collection<IBudgetBalance> queryBalance(List valueMap) {
        return null;
    }

    public IControlResult occupationBudget(List valueMap, String upstreamId, Boolean isdelEntry, List writeOffMap, String budgetappliernumber, Boolean isNegativeOcc) {
        return null;
    }

    public Collection<IBudgetBalance> queryBalance(Long modelId, List controlMembers, List types, boolean flag, boolean flag2, Long bizModelId) {
        return null;
    }

    public Collection<IBudgetBalance> queryBalance(Object modelid, List dimlist, Collection type, boolean flag) {
        return null;
    }

    public Map<String, List<IBudgetBalance>> queryMapping(String key, Set value, long formModelId) {
        return null;
    }

    public Collection<IBudgetBalance> queryBalance(long modelid, List dimlist, Collection type) {
        return null;
    }
}
