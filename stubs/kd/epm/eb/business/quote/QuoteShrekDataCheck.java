// Stand-in, not the real class: only what this project calls, with plain defaults; checkQuote gives the members that hold data:
// those whose number a cell of the OLAP stand-in (shrek_cell of the model) has in their dimension.
package kd.epm.eb.business.quote;

import java.util.Set;

public class QuoteShrekDataCheck {

    private static final QuoteShrekDataCheck INSTANCE = new QuoteShrekDataCheck();

    public static QuoteShrekDataCheck get() {
        return INSTANCE;
    }

    public Set<Long> checkQuote(CheckQuote checkQuote) {
        Set<Long> quoted = new java.util.LinkedHashSet<>();
        kd.bos.dataentity.entity.DynamicObject dimension = kd.bos.runner.Store.byId("epm_dimension", checkQuote.dimensionId);
        if (dimension == null || checkQuote.getMemberIds() == null) {
            return quoted;
        }
        for (Object id : checkQuote.getMemberIds()) {
            kd.bos.dataentity.entity.DynamicObject member = kd.bos.runner.Store.byId(dimension.getString("membermodel"), id);
            if (member != null && !kd.bos.runner.Store.find("shrek_cell", new kd.bos.orm.query.QFilter("model", "=", checkQuote.getModelId())
                    .and(new kd.bos.orm.query.QFilter(dimension.getString("number"), "=", member.getString("number"))), null, 1).isEmpty()) {
                quoted.add(Long.valueOf(String.valueOf(id)));
            }
        }
        return quoted;
    }

    public QuoteCheckResult checkQuoteResult(CheckQuote checkQuote) {
        return null;
    }
}
