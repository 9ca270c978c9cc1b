// Stand-in, not the real class: only what this project calls, with plain defaults; an axis or series is created for the page to set up.
package kd.bos.form.chart;

import java.util.Map;
import kd.bos.form.BindingContext;

public class PieChart extends kd.bos.form.control.Control {

    public void clearData() {
    }

    public PieSeries createPieSeries(Object name) {
        return new PieSeries();
    }

    public void setShowTooltip(boolean showTooltip) {
    }

    public void setShowLegend(boolean showLegend) {
    }

    public void setLegendVertical(boolean vertical) {
    }

    public void setTitlePropValue(String propName, Map propValue) {
    }

    public void setLegendPropValue(String propName, String propValue) {
    }

    public void bindData(BindingContext bindingContext) {
    }
}
