// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.quote;

import java.util.Set;

public class QuoteCheck {

    public static QuoteCheck get() {
        return null;
    }

    public QuoteCheckResult checkQuoteResult(CheckQuote checkQuote) {
        return null;
    }

    public Set<Long> checkQuote(CheckQuote checkQuote) {
        return null;
    }
}
