/*
 * Holds one share record as three Long ids: the record itself, the report shared and the receiver.
 * Each setter stores its value, and each id is null until set.
 */
package kd.epm.eb.formplugin.report.query;

public class ShareRecordPOJO {

    private Long reportId;

    private Long receiverId;

    private Long id;

    public ShareRecordPOJO() {
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public void setReceiverId(Long reciverId) {
        this.receiverId = reciverId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportId() {
        return reportId;
    }

    public Long getReceiverId() {
        return receiverId;
    }

    public Long getId() {
        return id;
    }
}
