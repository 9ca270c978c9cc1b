// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.report.ruleexec;

import java.util.Set;

public class RuleCaseExecExceptionHelper {

    public static RuleCaseExecExceptionHelper getInstance() {
        return new RuleCaseExecExceptionHelper();
    }

    public void judgeTaskCancel(Long taskLogId) {
    }

    public void removeCancelTaskLogIdCache(Long taskLogId) {
    }

    public void cacheCancelTaskLogIds(Set taskLogIds) {
    }
}
