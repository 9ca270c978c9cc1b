// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; the model and
// data set ids by number come from the store (0 when there is none).
package kd.epm.eb.business.forecast.gpt;

import java.util.List;
import kd.bos.form.IFormView;

public class GptForecastService {

    public static GptForecastService getInstance() {
        return new GptForecastService();
    }

    public long queryModelId(String modelNumber) {
        return kd.bos.runner.Store.find("epm_model", new kd.bos.orm.query.QFilter("number", "=", modelNumber), null, 1).stream()
                .mapToLong(m -> m.getLong("id")).findFirst().orElse(0L);
    }

    public long queryDatasetId(long modelId, String datasetNum) {
        return kd.bos.runner.Store.find("eb_dataset", new kd.bos.orm.query.QFilter("model", "=", modelId).and("number", "=", datasetNum), null, 1).stream()
                .mapToLong(m -> m.getLong("id")).findFirst().orElse(0L);
    }

    public List<Long> getLatestBox(int sandboxLen) {
        return null;
    }

    public void deleteCanvasSandbox() {
    }

    public void rewriteBaseUseBox(int sandbox, IFormView formView) {
    }
}
