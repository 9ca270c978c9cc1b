// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.analysiscanvas;

import java.util.List;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;

public class AnalysisService {

    public static AnalysisService getInstance() {
        return new AnalysisService();
    }

    public void getItemDataFromBox(List itemList, AnalysisCanvasBox canvasBox, IFormView view) {
    }

    public void coverData(long canvasId, long usedBoxId, IFormView view) {
    }

    public void calc(Object usedBoxId, List itemList, Object object, Object optType, IFormView view) {
    }
}
