// Stand-in, not the real class: only what this project calls; the gathering itself runs in another module,
// so a run here does nothing.
package kd.epm.eb.business.dataGather.service;

import java.util.List;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;

public class DataGatherRunService {

    private static final DataGatherRunService INSTANCE = new DataGatherRunService();

    public static DataGatherRunService getInstance() {
        return INSTANCE;
    }

    public void doDataGatherRun(Long modelId, List executes, DataGatherHandCallParam param) {
    }
}
