// Stand-in, not the real class: only what this project calls; the checks look for eb_memberquote records (model, memberid) in the runner's store, with the child flag also of the members under the checked ones.
package kd.epm.eb.business.quote;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class MemberQuote {

    private static final MemberQuote INSTANCE = new MemberQuote();

    public static MemberQuote get() {
        return INSTANCE;
    }

    public Set<Long> checkDataQuote(CheckQuote checkQuote) {
        return checkQuote(checkQuote);
    }

    public QuoteCheckResult checkQuoteResult(CheckQuote checkQuote) {
        return new QuoteCheckResult(checkQuote(checkQuote));
    }

    public QuoteCheckResult checkQuoteDataResult(CheckQuote quote) {
        return checkQuoteResult(quote);
    }

    /** The checked members that an eb_memberquote record of the model quotes (none for a check without members); with the
     *  child flag also the quoted members under them (long number starting with the checked member's + "!"). */
    public Set<Long> checkQuote(CheckQuote checkQuote) {
        Set<Long> quoted = new HashSet<>();
        if (checkQuote == null || checkQuote.getMemberIds() == null) {
            return quoted;
        }
        for (DynamicObject q : Store.find("eb_memberquote", new QFilter("model", "=", checkQuote.getModelId()), null, 0)) {
            if (checkQuote.getMemberIds().contains(q.getLong("memberid")) || checkQuote.isCheckChild() && isUnder(q.getLong("memberid"), checkQuote.getMemberIds())) {
                quoted.add(q.getLong("memberid"));
            }
        }
        return quoted;
    }

    private static boolean isUnder(long memberId, Set<Long> parentIds) {
        DynamicObject member = Store.anyById(memberId);
        String longNumber = member == null ? null : member.getString("longnumber");
        for (Long parentId : parentIds) {
            DynamicObject parent = Store.anyById(parentId);
            if (longNumber != null && parent != null && longNumber.startsWith(parent.getString("longnumber") + "!")) {
                return true;
            }
        }
        return false;
    }
}
