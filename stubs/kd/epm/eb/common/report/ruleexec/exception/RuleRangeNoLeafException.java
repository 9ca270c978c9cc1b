// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its message.
package kd.epm.eb.common.report.ruleexec.exception;

public class RuleRangeNoLeafException extends RuntimeException {

    public RuleRangeNoLeafException() {
    }

    public RuleRangeNoLeafException(Object message) {
        super(String.valueOf(message));
    }
}
