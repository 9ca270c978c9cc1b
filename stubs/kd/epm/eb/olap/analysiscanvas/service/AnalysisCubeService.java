// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.olap.analysiscanvas.service;

public class AnalysisCubeService {

    public static AnalysisCubeService getInstance() {
        return new AnalysisCubeService();
    }

    public void getAnalysisDataset(Long longValue, Long longValue2, Long longValue3) {
    }

    public void syncForSaveBox(Long longValue, Long boxId) {
    }
}
