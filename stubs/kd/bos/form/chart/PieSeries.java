// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.chart;

import java.util.Map;

public class PieSeries {

    public void setData(ItemValue[] items) {
    }

    public void setLabel(Label label) {
    }

    public void setPropValue(String propName, Map propValue) {
    }

    public void setRadius(String radius) {
    }
}
