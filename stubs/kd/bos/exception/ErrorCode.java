// Stand-in, not the real class: only what this project calls; keeps the code and message it is given.
package kd.bos.exception;

public class ErrorCode {

    public ErrorCode() {
    }

    private String code;

    private Object message;

    public ErrorCode(String code, Object message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message == null ? null : String.valueOf(message);
    }
}
