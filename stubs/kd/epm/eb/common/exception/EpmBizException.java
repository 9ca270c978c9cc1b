// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.exception;

public class EpmBizException extends RuntimeException {

    public EpmBizException() {
    }

    public EpmBizException(Object object) {
    }
}
