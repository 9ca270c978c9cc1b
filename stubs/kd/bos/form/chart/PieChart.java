// Stand-in, not the real class: only what this project calls, with plain defaults; an axis or series is created for the page to set up.
package kd.bos.form.chart;

import java.util.Map;
import kd.bos.form.BindingContext;

public class PieChart extends kd.bos.form.control.Control {

    public void clearData() {
    }

    public PieSeries createPieSeries(Object object) {
        return new PieSeries();
    }

    public void setShowTooltip(boolean flag) {
    }

    public void setShowLegend(boolean flag) {
    }

    public void setLegendVertical(boolean flag) {
    }

    public void setTitlePropValue(String string, Map map) {
    }

    public void setLegendPropValue(String string, String string2) {
    }

    public void bindData(BindingContext bindingContext) {
    }
}
