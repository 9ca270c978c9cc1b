// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.analysiscanvas.service;

public class AnalysisCubeService {

    public static AnalysisCubeService getInstance() {
        return null;
    }

    public void getAnalysisDataset(Long longValue, Long longValue2, Long longValue3) {
    }

    public void syncForSaveBox(Long longValue, Long boxId) {
    }
}
