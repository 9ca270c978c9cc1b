// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.forecast;

import java.util.List;

public class WriteService {

    public static WriteService getInstance() {
        return null;
    }

    public void write(long modelId, long datasetId, Long canvasId, Long sandboxId, List predModelList) {
    }
}
