// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.memberQuote;

public class MemberQuoteReturnMsg {

    public Object getResult() {
        return null;
    }
}
