// Stand-in, not the real class: a business error whose message the host shows to the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException() {
    }

    public KDBizException(Object message) {
        super(message == null ? null : String.valueOf(message));
    }

    public KDBizException(Object error, Object e) {
        super(error == null ? null : String.valueOf(error), e instanceof Throwable ? (Throwable) e : null);
    }

    public kd.bos.exception.ErrorCode getErrorCode() {
        return null;
    }
}
