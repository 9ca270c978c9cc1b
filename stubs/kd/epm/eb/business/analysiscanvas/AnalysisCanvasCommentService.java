// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.analysiscanvas;

import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasComment;

public class AnalysisCanvasCommentService {

    public static AnalysisCanvasCommentService getInstance() {
        return new AnalysisCanvasCommentService();
    }

    public void save(long canvasId, long usedBoxId, String comment, long value) {
    }

    public AnalysisCanvasComment load(Long id) {
        return null;
    }

    public void delete(Long id) {
    }

    public void save(Long canvasId, Long usedBoxId, String comment, Long itemId) {
    }
}
