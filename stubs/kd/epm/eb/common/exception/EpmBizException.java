// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its message.
package kd.epm.eb.common.exception;

public class EpmBizException extends RuntimeException {

    public EpmBizException() {
    }

    public EpmBizException(Object message) {
        super(message == null ? null : message.toString());
    }
}
