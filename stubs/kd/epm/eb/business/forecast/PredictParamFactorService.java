// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.forecast;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.forecast.model.PredFactor;

public class PredictParamFactorService {

    public static PredictParamFactorService getInstance() {
        return new PredictParamFactorService();
    }

    public List<PredFactor> queryFactor(Set targetIds) {
        return null;
    }

    public DynamicObject query(Long targetId) {
        return null;
    }

    public void delete(List ids) {
    }

    public DynamicObjectCollection queryByTarget(Long targetId) {
        return null;
    }
}
