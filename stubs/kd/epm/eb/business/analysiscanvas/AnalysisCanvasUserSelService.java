// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; no user selection is saved.
package kd.epm.eb.business.analysiscanvas;

import java.util.List;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasUserSel;

public class AnalysisCanvasUserSelService {

    public static AnalysisCanvasUserSelService getInstance() {
        return new AnalysisCanvasUserSelService();
    }

    public List<AnalysisCanvasUserSel> queryCurrentCanvas(Long canvasId) {
        return new java.util.ArrayList<>();
    }

    public AnalysisCanvasUserSel queryOtherCanvas(Long canvasId) {
        return null;
    }

    public AnalysisCanvasUserSel queryByDataset(Long canvasId, Long datasetId) {
        return null;
    }

    public void save(AnalysisCanvasUserSel model) {
    }
}
