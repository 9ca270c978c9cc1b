// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.analysiscanvas;

import java.util.List;

public class AnalysisCanvasCollectService {

    public static AnalysisCanvasCollectService getInstance() {
        return new AnalysisCanvasCollectService();
    }

    public void save(Long longValue, List canvasIds) {
    }

    public void delete(List childrenIds, List canvasIds) {
    }

    public List<Long> queryCanvasIdByCate(List childrenIds) {
        return null;
    }

    public void deleteByCanvas(Long canvasId) {
    }
}
