// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.Set;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteReturnMsg;

public class MemberCutCheckUtil {

    public static MemberQuoteReturnMsg checkMemberQuotes(Long modelId, Long dimensionId, Set dimMemberIds, Object bizRule) {
        return null;
    }
}
