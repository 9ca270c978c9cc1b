package kd.epm.eb.formplugin.analysereport;

import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * Fuzzy search of a member cell whose F7 also offers variables: the rows found by the host's
 * search (members and variables alike, already limited by the F7's filters) are kept as they are.
 */
public class NewF7FuzzySearchWithVarListener implements BasedataFuzzySearchListener {

    /**
     * Held for callers through the getter; handleData does not read it.
     */
    private final MemberF7Parameter memberF7Parameter;

    /**
     * Private, so instances come only from getInstance, which builds a new listener on every call.
     */
    private NewF7FuzzySearchWithVarListener(MemberF7Parameter memberF7Parameter) {
        this.memberF7Parameter = memberF7Parameter;
    }

    public static NewF7FuzzySearchWithVarListener getInstance(MemberF7Parameter memberF7Parameter) {
        return new NewF7FuzzySearchWithVarListener(memberF7Parameter);
    }

    public MemberF7Parameter getMemberF7Parameter() {
        return memberF7Parameter;
    }

    /**
     * Leaves the event unchanged, so the host's result rows are kept exactly as found.
     */
    @Override
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
    }
}
