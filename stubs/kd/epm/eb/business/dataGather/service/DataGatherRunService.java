// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataGather.service;

import java.util.List;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;

public class DataGatherRunService {

    public static DataGatherRunService getInstance() {
        return null;
    }

    public void doDataGatherRun(Long modelId, List executes, DataGatherHandCallParam param) {
    }
}
