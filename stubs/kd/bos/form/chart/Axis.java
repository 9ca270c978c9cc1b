// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.chart;

import java.util.List;
import java.util.Map;

public class Axis {

    public void setPropValue(String propName, Map propValue) {
    }

    public void setMax(double j) {
    }

    public void setMax(int max) {
    }

    public void setInterval(Object interval) {
    }

    public void setCategorys(List xDimensions) {
    }

    public void setPosition(Object bottom) {
    }

    public void setPropValue(String propName, String propValue) {
    }
}
