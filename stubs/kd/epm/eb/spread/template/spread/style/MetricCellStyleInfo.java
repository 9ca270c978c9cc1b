// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spread.style;

public class MetricCellStyleInfo {

    public MetricCellStyleInfo(String k, Object format) {
    }

    public MetricCellStyleInfo() {
    }

    public String getMetricNumber() {
        return null;
    }

    public String getFm() {
        return null;
    }

    public Boolean getMustInput() {
        return false;
    }

    public void setMetricNumber(Object metricNumber) {
    }

    public void setDatatype(Object datatype) {
    }

    public void setFm(String fm) {
    }
}
