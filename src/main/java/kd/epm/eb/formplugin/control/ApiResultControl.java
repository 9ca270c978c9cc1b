package kd.epm.eb.formplugin.control;

public class ApiResultControl {

    public ApiResultControl() {
    }

    public void setSuccess(boolean flag) {
    }

    public void setData(Object number) {
    }

    public void setErrorCode(String string) {
    }

    public void setStatus(Object success) {
    }

    public Object getSuccess() {
        return null;
    }

    public void setRequestId(Object traceId) {
    }
}
