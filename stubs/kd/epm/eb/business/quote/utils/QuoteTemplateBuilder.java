// Stand-in, not the real class: only what this project calls, with plain defaults; one builder, which finds no member
// quotes (the quote module's registry is not played).
package kd.epm.eb.business.quote.utils;

import java.util.List;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.spread.template.ITemplateModel;

public class QuoteTemplateBuilder {

    private static final QuoteTemplateBuilder INSTANCE = new QuoteTemplateBuilder();

    public static QuoteTemplateBuilder get() {
        return INSTANCE;
    }

    public List<MemberQuoteDao> build(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId, IModelCacheHelper modelCacheHelper) {
        return new java.util.ArrayList<>();
    }
}
