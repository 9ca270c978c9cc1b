// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.forecast;

import java.util.List;
import kd.epm.eb.business.forecast.model.PredFactor;

public class PredictMemoryService {

    public static PredictMemoryService getInstance() {
        return new PredictMemoryService();
    }

    public List<PredFactor> queryMemory(Long dataSetId) {
        return null;
    }

    public void save(Long datasetId, List collect) {
    }
}
