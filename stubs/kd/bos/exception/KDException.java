// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.exception;

import java.io.IOException;

public class KDException extends RuntimeException {

    public KDException() {
    }

    public KDException(CloneNotSupportedException ex, Object object) {
    }

    public KDException(CloneNotSupportedException ex, Object object, Object[] objects) {
    }

    public KDException(IOException e, Object systemError) {
    }

    public KDException(IOException e, Object systemError, Object[] objects) {
    }

    public KDException(Exception exp, Object systemError) {
    }

    public KDException(Exception exp, Object systemError, Object[] objects) {
    }

    public KDException(String message) {
    }

    public Object getErrorCode() {
        return null;
    }
}
