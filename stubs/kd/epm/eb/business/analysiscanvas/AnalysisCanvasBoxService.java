// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas;

import java.util.List;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;

public class AnalysisCanvasBoxService {

    public static AnalysisCanvasBoxService getInstance() {
        return null;
    }

    public AnalysisCanvasBox loadActivated(long canvasId) {
        return null;
    }

    public void updateActivatedBox(Long longValue, long canvasId) {
    }

    public AnalysisCanvasBox load(long usedBoxId) {
        return null;
    }

    public List<Object> loadCompareCanvas(Long canvasId) {
        return null;
    }

    public AnalysisCanvasBox load(Long id) {
        return null;
    }

    public void delete(List ids) {
    }

    public List<AnalysisCanvasBox> loadByCanvas(Long canvasId) {
        return null;
    }

    public void save(List list) {
    }

    public int getSeq(Long longValue) {
        return 0;
    }
}
