package kd.epm.eb.formplugin.analysiscanvas.constant;

/**
 * Chart child pages of the canvas: the form each one is shown in.
 */
public enum AnalysisCanvasChartEnum {
    /**
     * Each constant names the form its chart page is shown in, so a new chart needs a constant
     * with its form key.
     */
    map("eb_analysiscanvas_map"),
    barLine("eb_analysiscanvas_barline");

    private final String formName;

    AnalysisCanvasChartEnum(String formName) {
        this.formName = formName;
    }

    public String getFormName() {
        return formName;
    }
}
