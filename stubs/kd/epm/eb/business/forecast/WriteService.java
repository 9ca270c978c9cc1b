// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.forecast;

import java.util.List;

public class WriteService {

    public static WriteService getInstance() {
        return new WriteService();
    }

    public void write(long modelId, long datasetId, Long canvasId, Long sandboxId, List predModelList) {
    }
}
