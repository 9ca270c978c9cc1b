// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rejectbill.entity;

public class RejectLogDetail {

    public RejectLogDetail() {
    }

    public String getFmodifyrowdatajsonnew() {
        return null;
    }

    public String getFmodifyrowdatajson() {
        return null;
    }

    public void setFmodifyrowdatajsonnew(Object modifyRowDataJsonNew) {
    }

    public void setIsUpdate(String isUpdate) {
    }

    public void setFaftermodifyrowdatajson(Object afterModifyRowDataJson) {
    }
}
