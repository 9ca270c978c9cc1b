// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import org.apache.commons.lang3.tuple.Pair;

public class TemplateModelHelper {

    public static Set<IDimensionMember> getPageMembersFromEBTemplate(Long modelId, long templateId, ITemplateModel earlyTemplateModel, Object number, Map currentVarValues) {
        return null;
    }

    public static Set<String> parseOrgNumberRange(Long modelId, Long templateId, Long schemeAssignId, Object object) {
        return null;
    }

    public static boolean hasFloat(ITemplateModel templateModel) {
        return false;
    }

    public static Set<Long> parseOrgIdRange(Long modelId, Long templateId, Long processId, Object object) {
        return null;
    }

    public static Pair<ITemplateModel, String> getTemplateModel(String string) {
        return null;
    }

    public static Set<IDimensionMember> getPageMembersFromEBTemplate(Long modelId, Long templateId, ITemplateModel templateModel, Object number, Map varValueMap) {
        return null;
    }
}
