// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.memberQuote;

public class MemberQuoteReturnMsg {

    public java.util.Set<Object> getResult() {
        return null;
    }
}
