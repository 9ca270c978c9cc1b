// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.analyzeReport.impexp;

import java.util.List;
import kd.bos.form.IFormView;

public class ARptExportService {

    public static ARptExportService getInstance() {
        return new ARptExportService();
    }

    public void exportVar(IFormView view, Long modelId, Long bizModelId) {
    }

    public void exportTemp(IFormView view, Long modelId, List selectRowPkIds) {
    }
}
