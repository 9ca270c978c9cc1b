// Stand-in, not the real class: only what this project calls, with plain defaults; an axis or series is created for the page to set up.
package kd.bos.form.chart;

import java.util.Map;
import kd.bos.form.BindingContext;

public class HistogramChart extends kd.bos.form.control.Control {

    public void clearData() {
    }

    public Axis createYAxis(Object object, Object value) {
        return new Axis();
    }

    public void setTitlePropValue(String string, String string2) {
    }

    public void setTitlePropValue(String string, Map map3) {
    }

    public BarSeries createBarSeries(Object object) {
        return new BarSeries();
    }

    public void setShowLegend(boolean flag) {
    }

    public void setLegendAlign(Object right, Object top) {
    }

    public void setShowTooltip(boolean flag) {
    }

    public void bindData(BindingContext bindingContext) {
    }

    public void setShowTitle(boolean flag) {
    }

    public void setMargin(Object right, String string) {
    }

    public void setLegendPropValue(String string, int value) {
    }

    public Axis createXAxis(Object object, Object category) {
        return new Axis();
    }
}
