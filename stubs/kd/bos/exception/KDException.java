// Stand-in, not the real class: a platform error with its message and cause.
package kd.bos.exception;

import java.io.IOException;

public class KDException extends RuntimeException {

    public KDException() {
    }

    public KDException(CloneNotSupportedException ex, Object errorCode) {
        super(String.valueOf(errorCode), ex);
    }

    public KDException(CloneNotSupportedException ex, Object errorCode, Object[] args) {
        super(String.valueOf(errorCode), ex);
    }

    public KDException(IOException e, Object systemError) {
        super(String.valueOf(systemError), e);
    }

    public KDException(IOException e, Object systemError, Object[] args) {
        super(String.valueOf(systemError), e);
    }

    public KDException(Exception exp, Object systemError) {
        super(String.valueOf(systemError), exp);
    }

    public KDException(Exception exp, Object systemError, Object[] args) {
        super(String.valueOf(systemError), exp);
    }

    public KDException(String message) {
        super(message);
    }

    /**
     * Always null in this stub, unlike the platform's KDException, which returns the ErrorCode it
     * was built with.
     */
    public kd.bos.exception.ErrorCode getErrorCode() {
        return null;
    }
}
