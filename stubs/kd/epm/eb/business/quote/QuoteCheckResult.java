// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.quote;

public class QuoteCheckResult {

    public boolean isHasQuote() {
        return false;
    }

    public String getMsg() {
        return null;
    }
}
