// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.quote;

public class QuoteRegDataCheck {

    public static QuoteRegDataCheck get() {
        return null;
    }

    public QuoteCheckResult checkQuoteResult(CheckQuote checkQuote) {
        return null;
    }
}
