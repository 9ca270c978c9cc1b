// Stand-in, not the real class: only what this project calls, with plain defaults; an axis or series is created for the page to set up.
package kd.bos.form.chart;

import java.util.Map;
import kd.bos.form.BindingContext;

public class HistogramChart extends kd.bos.form.control.Control {

    public void clearData() {
    }

    public Axis createYAxis(Object name, Object axisType) {
        return new Axis();
    }

    public void setTitlePropValue(String propName, String propValue) {
    }

    public void setTitlePropValue(String propName, Map propValue) {
    }

    public BarSeries createBarSeries(Object name) {
        return new BarSeries();
    }

    public void setShowLegend(boolean showLegend) {
    }

    public void setLegendAlign(Object right, Object top) {
    }

    public void setShowTooltip(boolean showTooltip) {
    }

    public void bindData(BindingContext bindingContext) {
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setMargin(Object right, String margin) {
    }

    public void setLegendPropValue(String propName, int propValue) {
    }

    public Axis createXAxis(Object name, Object category) {
        return new Axis();
    }
}
