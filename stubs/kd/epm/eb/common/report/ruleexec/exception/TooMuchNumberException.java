// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its message.
package kd.epm.eb.common.report.ruleexec.exception;

public class TooMuchNumberException extends RuntimeException {

    public TooMuchNumberException() {
    }

    public TooMuchNumberException(Object message) {
        super(String.valueOf(message));
    }
}
