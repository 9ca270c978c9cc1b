// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Map;

public class BarSeries {

    public void setBarWidth(String barWidth) {
    }

    public void setAnimationDuration(int value) {
    }

    public void setData(Double[] handleTaskData) {
    }

    public void setPropValue(String propName, Map normap) {
    }

    public void addFuncPath(ArrayList funcPath) {
    }

    public void setLabel(Label label) {
    }
}
