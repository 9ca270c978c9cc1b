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

    public void setFmodifyrowdatajsonnew(Object object) {
    }

    public void setIsUpdate(String string) {
    }

    public void setFaftermodifyrowdatajson(Object object) {
    }
}
