package kd.epm.eb.formplugin.report.query;

public class ShareRecordPOJO {

    public ShareRecordPOJO() {
    }

    public void setReportId(Object longValue) {
    }

    public void setReceiverId(Long reciverId) {
    }

    public void setId(Long id) {
    }

    public Long getReportId() {
        return null;
    }

    public Object getReceiverId() {
        return null;
    }

    public Object getId() {
        return null;
    }
}
