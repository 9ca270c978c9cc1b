// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.forecast.gpt;

import java.util.List;
import kd.bos.form.IFormView;

public class GptForecastService {

    public static GptForecastService getInstance() {
        return new GptForecastService();
    }

    public long queryModelId(String modelNumber) {
        return 0L;
    }

    public long queryDatasetId(long modelId, String datasetNum) {
        return 0L;
    }

    public List<Long> getLatestBox(int sandboxLen) {
        return null;
    }

    public void deleteCanvasSandbox() {
    }

    public void rewriteBaseUseBox(int sandbox, IFormView formView) {
    }
}
