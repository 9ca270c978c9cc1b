// Stand-in, not the real class: a platform error with its message and cause.
package kd.bos.exception;

import java.io.IOException;

public class KDException extends RuntimeException {

    public KDException() {
    }

    public KDException(CloneNotSupportedException ex, Object object) {
        super(String.valueOf(object), ex);
    }

    public KDException(CloneNotSupportedException ex, Object object, Object[] objects) {
        super(String.valueOf(object), ex);
    }

    public KDException(IOException e, Object systemError) {
        super(String.valueOf(systemError), e);
    }

    public KDException(IOException e, Object systemError, Object[] objects) {
        super(String.valueOf(systemError), e);
    }

    public KDException(Exception exp, Object systemError) {
        super(String.valueOf(systemError), exp);
    }

    public KDException(Exception exp, Object systemError, Object[] objects) {
        super(String.valueOf(systemError), exp);
    }

    public KDException(String message) {
        super(message);
    }

    public kd.bos.exception.ErrorCode getErrorCode() {
        return null;
    }
}
