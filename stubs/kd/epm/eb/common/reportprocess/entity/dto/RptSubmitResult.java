// Stand-in, not the real class: only what this project calls; keeps the submit's result, type and passive-commit message
// (a JSON bean).
package kd.epm.eb.common.reportprocess.entity.dto;

public class RptSubmitResult {

    private String opResult;

    private String passiveCommitMsg;

    private Object submitType;

    public RptSubmitResult() {
    }

    public String getOpResult() {
        return opResult;
    }

    public String getPassiveCommitMsg() {
        return passiveCommitMsg;
    }

    public Object getSubmitType() {
        return submitType;
    }

    public void setOpResult(Object opResult) {
        this.opResult = opResult == null ? null : opResult.toString();
    }

    public void setPassiveCommitMsg(String passiveCommitMsg) {
        this.passiveCommitMsg = passiveCommitMsg;
    }

    public void setSubmitType(Object submitType) {
        this.submitType = submitType;
    }
}
