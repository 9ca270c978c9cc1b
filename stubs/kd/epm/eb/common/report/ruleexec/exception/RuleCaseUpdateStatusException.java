// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.report.ruleexec.exception;

public class RuleCaseUpdateStatusException extends RuntimeException {

    public RuleCaseUpdateStatusException() {
    }

    public RuleCaseUpdateStatusException(Object name) {
    }
}
