// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.exception;

public class AnalysisCanvasException extends RuntimeException {

    public AnalysisCanvasException() {
    }

    public AnalysisCanvasException(Object message) {
    }
}
