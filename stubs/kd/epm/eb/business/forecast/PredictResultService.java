// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.forecast;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.forecast.model.PredModel;

public class PredictResultService {

    public static PredictResultService getInstance() {
        return new PredictResultService();
    }

    public DynamicObjectCollection querySuccessResult(Long recordId) {
        return null;
    }

    public List<PredModel> query(List resultIds) {
        return null;
    }

    public List<PredModel> queryRecordResult(Long modelId, Long recordId, Integer page) {
        return null;
    }

    public Object hasNextPage(Long modelId, Integer page) {
        return null;
    }
}
