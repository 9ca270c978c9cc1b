// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;


public class ReportProcessPojo {

    public ReportProcessPojo() {
    }

    public ReportProcessPojo setReportOrTaskIdLong(Object longValue) {
        return this;
    }

    public ReportProcessPojo setReportProcessIdLong(Object processId) {
        return this;
    }

    public ReportProcessPojo setReportProcessTypeString(Object processType) {
        return this;
    }

    public ReportProcessPojo setTemplatePojo(TemplatePojo templatePojo) {
        return this;
    }

    public TemplatePojo getTemplatePojo() {
        return null;
    }

    public Long getReportProcessIdLong() {
        return null;
    }

    public String getReportProcessTypeString() {
        return null;
    }

    public Long getReportOrTaskIdLong() {
        return null;
    }
}
