// Stand-in, not the real class: only what this project calls; checks quotes as MemberQuote does (eb_memberquote records).
package kd.epm.eb.business.quote;

public class QuoteRegDataCheck {

    public static QuoteRegDataCheck get() {
        return new QuoteRegDataCheck();
    }

    public QuoteCheckResult checkQuoteResult(CheckQuote checkQuote) {
        return MemberQuote.get().checkQuoteResult(checkQuote);
    }
}
