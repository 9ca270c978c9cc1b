// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import java.util.Collection;

public class CompareTable {

    public Collection getValueData() {
        return null;
    }

    public Object getValueUnit() {
        return null;
    }

    public Collection getReportData() {
        return null;
    }

    public Object getReportUnit() {
        return null;
    }

    public Collection getDataData() {
        return null;
    }

    public Object getDataUnit() {
        return null;
    }

    public void setValueUnit(Object enumByValue) {
    }

    public void setReportUnit(Object enumByValue) {
    }

    public void setDataUnit(Object enumByValue) {
    }

    public Object getValueHead() {
        return null;
    }

    public Object getReportHead() {
        return null;
    }

    public Object getDataHead() {
        return null;
    }

    public void setTitle(String title) {
    }

    public static class AnalysisCanvasUnit {

        public static Object getEnumByValue(int value) {
            return null;
        }

        public Object getValue() {
            return null;
        }
    }
}
