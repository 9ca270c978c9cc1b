// Stand-in, not the real class: a business error whose message the host shows to the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException() {
    }

    public KDBizException(Object object) {
        super(object == null ? null : String.valueOf(object));
    }

    public KDBizException(Object object, Object e) {
        super(object == null ? null : String.valueOf(object), e instanceof Throwable ? (Throwable) e : null);
    }

    public kd.bos.exception.ErrorCode getErrorCode() {
        return null;
    }
}
