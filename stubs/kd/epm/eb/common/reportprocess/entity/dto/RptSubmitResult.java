// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.reportprocess.entity.dto;

public class RptSubmitResult {

    public RptSubmitResult() {
    }

    public String getOpResult() {
        return null;
    }

    public String getPassiveCommitMsg() {
        return null;
    }

    public Object getSubmitType() {
        return null;
    }

    public void setOpResult(Object object) {
    }

    public void setPassiveCommitMsg(String string) {
    }

    public void setSubmitType(Object object) {
    }
}
