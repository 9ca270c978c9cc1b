// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.exception;

public class ErrorCode {

    public ErrorCode() {
    }

    public ErrorCode(String string, Object object) {
    }
}
