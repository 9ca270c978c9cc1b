// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas;

public class AnalysisCanvasBoxDataService {

    public static AnalysisCanvasBoxDataService getInstance() {
        return null;
    }

    public void deleteItemData(String id, long canvasId) {
    }

    public void clearOtherBoxItemData(long canvasId, long usedBoxId, String id) {
    }
}
