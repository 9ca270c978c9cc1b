// Stand-in, not the real class: only what this project calls, with plain defaults; a log read from a stored reject log
// (eb_billrejectlog) gives its template, bill numbers, reject user and status.
package kd.epm.eb.business.rejectbill.entity;

import java.util.Date;
import java.util.List;

public class RejectLog {

    private kd.bos.dataentity.entity.DynamicObject record;

    public RejectLog() {
    }

    public RejectLog(kd.bos.dataentity.entity.DynamicObject record) {
        this.record = record;
    }

    private Object value(String field) {
        return record == null ? null : record.get(field);
    }

    public Long getTemplateId() {
        return (Long) value("templateid");
    }

    public List<RejectLogDetail> getRejectLogDetails() {
        return null;
    }

    public String getDataJson() {
        return null;
    }

    public void setRejectLogDetails(List rejectLogDetailsNew) {
    }

    public void setRejectStatus(Object code) {
    }

    public kd.bos.dataentity.entity.DynamicObject convertToDynamicObj() {
        return null;
    }

    public String getAfterDataJson() {
        return null;
    }

    public Object getSpbillNumber() {
        return value("spbillnumber");
    }

    public Object getRejectuser() {
        return value("rejectuser");
    }

    public Object getRejectStatus() {
        return value("rejectstatus");
    }

    public Object getBhbillNumber() {
        return value("bhbillnumber");
    }

    public Long getCreator() {
        return null;
    }

    public Date getCreatedate() {
        return null;
    }
}
