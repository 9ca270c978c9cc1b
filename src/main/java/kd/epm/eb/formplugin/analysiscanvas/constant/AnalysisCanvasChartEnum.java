package kd.epm.eb.formplugin.analysiscanvas.constant;

public class AnalysisCanvasChartEnum {

    public static Object map;

    public static Object barLine;
}
