// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.analysiscanvas;

import java.util.List;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.model.CompareTable;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;

public class AnalysisCanvasCompareService {

    public static AnalysisCanvasCompareService getInstance() {
        return new AnalysisCanvasCompareService();
    }

    public boolean checkName(Long id, Long canvasId, String localeValue) {
        return false;
    }

    public Long copy(Long id) {
        return null;
    }

    public CompareTable getCompareDataByAll(Long id, Long canvasId, List sandBoxId, IFormView view) {
        return null;
    }

    public CompareTable getCompareDataByItem(CustomItem item, List allItem, List sandboxIds, IFormView view) {
        return null;
    }

    public void delete(List ids) {
    }
}
