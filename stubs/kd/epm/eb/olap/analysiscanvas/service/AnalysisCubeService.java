// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.olap.analysiscanvas.service;

public class AnalysisCubeService {

    public static AnalysisCubeService getInstance() {
        return new AnalysisCubeService();
    }

    public void getAnalysisDataset(Long canvasId, Long boxId, Long datasetId) {
    }

    public void syncForSaveBox(Long canvasId, Long boxId) {
    }
}
