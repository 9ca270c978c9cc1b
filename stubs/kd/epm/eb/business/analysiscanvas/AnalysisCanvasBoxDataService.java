// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.analysiscanvas;

public class AnalysisCanvasBoxDataService {

    public static AnalysisCanvasBoxDataService getInstance() {
        return new AnalysisCanvasBoxDataService();
    }

    public void deleteItemData(String id, long canvasId) {
    }

    public void clearOtherBoxItemData(long canvasId, long usedBoxId, String id) {
    }
}
