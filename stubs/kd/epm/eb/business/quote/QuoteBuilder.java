// Stand-in, not the real class: only what this project calls, with plain defaults; the member check and the (model, id, ids, type) check are built as a CheckQuote;
// a resource's member quotes are built per dimension of its members.
package kd.epm.eb.business.quote;

import java.util.List;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

public class QuoteBuilder {

    /** A quote per dimension of the given members (dimension number → member numbers) that the model holds, of those members' ids. */
    public static List<MemberQuoteDao> build(Object modelID, Object datasetID, Object dimMemberNumbers, Object mobReportConfig, Object billId, IModelCacheHelper modelCacheHelper) {
        List<MemberQuoteDao> quotes = new java.util.ArrayList<>();
        ((java.util.Map<String, java.util.Collection<String>>) dimMemberNumbers).forEach((dim, numbers) -> {
            if (modelCacheHelper.getDimension(dim) != null) {
                quotes.add(new MemberQuoteDao(modelID, datasetID, modelCacheHelper.getDimension(dim).getId(), numbers.stream().map(n -> modelCacheHelper.getMember(dim, null, n))
                        .filter(java.util.Objects::nonNull).map(kd.epm.eb.common.cache.impl.Member::getId).collect(java.util.stream.Collectors.toSet()), mobReportConfig, billId));
            }
        });
        return quotes;
    }

    public static CheckQuote build(long modelId, Object dimensionId, Object viewId, Object memberIds, Object memberType) {
        return new CheckQuote(modelId, 0L, memberIds, memberType);
    }

    public static CheckQuote build(Object subModelId, Object id, Object idSet) {
        return null;
    }

    public static CheckQuote build(Object modelIdLong, Object dimensionId, Object ids, Object memberType) {
        return new CheckQuote(kd.epm.eb.common.utils.IDUtils.toLong(modelIdLong), kd.epm.eb.common.utils.IDUtils.toLong(dimensionId), ids, memberType);
    }
}
