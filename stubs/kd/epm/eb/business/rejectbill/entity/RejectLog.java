// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rejectbill.entity;

import java.util.Date;
import java.util.List;

public class RejectLog {

    public Long getTemplateId() {
        return null;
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
        return null;
    }

    public Object getRejectuser() {
        return null;
    }

    public Object getRejectStatus() {
        return null;
    }

    public Object getBhbillNumber() {
        return null;
    }

    public Long getCreator() {
        return null;
    }

    public Date getCreatedate() {
        return null;
    }
}
