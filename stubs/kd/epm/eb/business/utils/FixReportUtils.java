// Stand-in, not the real class: only what this project calls, with plain defaults; getMemberByTemplateScope gives the members
// per dimension of a template's scope (its quoted members in their ranges from the model cache) and the page dimensions' given members.
package kd.epm.eb.business.utils;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

/**
 * Setters keep nothing and addFloatRelationList does nothing; getMemberByTemplateScope ignores its
 * first, property-cache and flag arguments, collecting per dimension the range-expanded numbers of
 * the template's quoted members, then letting each page dimension's non-null list replace them.
 */
public class FixReportUtils {

    public FixReportUtils() {
    }

    public void setCurrentOrgNumber(String entityNumber) {
    }

    public void setCurrentOrgLongNumber(String entityLongNumber) {
    }

    public Map<String, Set<String>> getMemberByTemplateScope(Object object, ITemplateModel templateModel, MemberPropCache memberPropCache, Map pageDims, Map varValues, boolean flag) {
        return getMemberByTemplateScope(object, templateModel, memberPropCache, pageDims, varValues, Boolean.valueOf(flag));
    }

    public void addFloatRelationList(Object object, FixTemplateModel fixModel, Map reportRelationMap, Set entityNumberSet) {
    }

    public Map<String, Set<String>> getMemberByTemplateScope(Object object, ITemplateModel templateModel, MemberPropCache memberPropCache, Map pageDims, Map varValues, Boolean booleanValue) {
        kd.epm.eb.common.cache.IModelCacheHelper modelCache = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(templateModel.getModelId());
        Map<String, Set<String>> members = new java.util.LinkedHashMap<>();
        templateModel.retrieveQuoteMembersWithScope().forEach((dim, quoted) -> {
            Set<String> numbers = members.computeIfAbsent(dim, k -> new java.util.LinkedHashSet<>());
            for (kd.epm.eb.common.model.Member m : quoted) {
                String number = kd.epm.eb.spread.utils.ReportVar.ReportVarUtil.getRealDimByVar(templateModel.getModelId(), m.getNumber(), dim, varValues);
                modelCache.getMember(dim, templateModel.getDimemsionViews().get(dim), number, m.getRange()).forEach(c -> numbers.add(c.getNumber()));
            }
        });
        ((Map<String, java.util.Collection<String>>) pageDims).forEach((dim, numbers) -> {
            if (numbers != null) {
                members.put(dim, new java.util.LinkedHashSet<>(numbers));
            }
        });
        return members;
    }
}
