// Stand-in, not the real class: only what this project calls, a plain data holder (the model and the report or
// task a tracking starts from).
package kd.epm.eb.common.rule.relation.pojo;

public class RelationGraphDataTrackingPojo {

    private Long modelIdLong;
    private kd.epm.eb.common.pojo.ReportOrTaskPojo reportOrTaskPojo;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public kd.epm.eb.common.pojo.ReportOrTaskPojo getReportOrTaskPojo() {
        return reportOrTaskPojo;
    }
}
