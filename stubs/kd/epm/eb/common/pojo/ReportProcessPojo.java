// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;


public class ReportProcessPojo {

    private Long reportOrTaskIdLong;
    private Long reportProcessIdLong;
    private String reportProcessTypeString;
    private TemplatePojo templatePojo;

    public ReportProcessPojo() {
    }

    public ReportProcessPojo setReportOrTaskIdLong(Long reportOrTaskIdLong) {
        this.reportOrTaskIdLong = reportOrTaskIdLong;
        return this;
    }

    public ReportProcessPojo setReportProcessIdLong(Long processId) {
        this.reportProcessIdLong = processId;
        return this;
    }

    public ReportProcessPojo setReportProcessTypeString(String processType) {
        this.reportProcessTypeString = processType;
        return this;
    }

    public ReportProcessPojo setTemplatePojo(TemplatePojo templatePojo) {
        this.templatePojo = templatePojo;
        return this;
    }

    public TemplatePojo getTemplatePojo() {
        return templatePojo;
    }

    public Long getReportProcessIdLong() {
        return reportProcessIdLong;
    }

    public String getReportProcessTypeString() {
        return reportProcessTypeString;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskIdLong;
    }
}
