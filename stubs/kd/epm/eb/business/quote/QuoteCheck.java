// Stand-in, not the real class: only what this project calls; the checks look for eb_memberquote records (model, memberid) of the checked ids, as MemberQuote does.
package kd.epm.eb.business.quote;

import java.util.Set;

public class QuoteCheck {

    private static final QuoteCheck INSTANCE = new QuoteCheck();

    public static QuoteCheck get() {
        return INSTANCE;
    }

    public QuoteCheckResult checkQuoteResult(CheckQuote checkQuote) {
        return MemberQuote.get().checkQuoteResult(checkQuote);
    }

    public Set<Long> checkQuote(CheckQuote checkQuote) {
        return MemberQuote.get().checkQuote(checkQuote);
    }
}
