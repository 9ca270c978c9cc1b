// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import java.util.Collection;

public class CompareTable {

    public Collection getValueData() {
        return null;
    }

    public AnalysisCanvasUnit getValueUnit() {
        return null;
    }

    public Collection getReportData() {
        return null;
    }

    public AnalysisCanvasUnit getReportUnit() {
        return null;
    }

    public Collection getDataData() {
        return null;
    }

    public AnalysisCanvasUnit getDataUnit() {
        return null;
    }

    public void setValueUnit(Object enumByValue) {
    }

    public void setReportUnit(Object enumByValue) {
    }

    public void setDataUnit(Object enumByValue) {
    }

    public java.util.List<CompareHead> getValueHead() {
        return null;
    }

    public java.util.List<CompareHead> getReportHead() {
        return null;
    }

    public java.util.List<CompareHead> getDataHead() {
        return null;
    }

    public void setTitle(String title) {
    }

    public static class AnalysisCanvasUnit {

        public static AnalysisCanvasUnit getEnumByValue(int value) {
            return null;
        }

        public String getValue() {
            return null;
        }

        public int getIndex() {
            return 0;
        }
    }
}
