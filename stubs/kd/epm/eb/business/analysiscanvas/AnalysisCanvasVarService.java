// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.analysiscanvas;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AnalysisCanvasVarService {

    public static AnalysisCanvasVarService getInstance() {
        return new AnalysisCanvasVarService();
    }

    public java.util.List<kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasVar> query(Long canvasId, Long customItemId) {
        return null;
    }

    public void save(Long canvasId, Long customItemId, DynamicObjectCollection varData) {
    }
}
