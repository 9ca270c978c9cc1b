// Stand-in, not the real class: only what this project calls; made by MemberQuote from the quoted members it found.
package kd.epm.eb.business.quote;

public class QuoteCheckResult {

    private final java.util.Set<Long> quoted;

    public QuoteCheckResult() {
        this(java.util.Collections.emptySet());
    }

    public QuoteCheckResult(java.util.Set<Long> quoted) {
        this.quoted = quoted;
    }

    public boolean isHasQuote() {
        return !quoted.isEmpty();
    }

    public String getMsg() {
        return quoted.toString();
    }
}
