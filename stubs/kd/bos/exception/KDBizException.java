// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException() {
    }

    public KDBizException(Object object) {
    }

    public KDBizException(Object object, Object e) {
    }

    public Object getErrorCode() {
        return null;
    }
}
