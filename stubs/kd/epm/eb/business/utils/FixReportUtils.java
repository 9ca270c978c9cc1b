// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.utils;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

public class FixReportUtils {

    public FixReportUtils() {
    }

    public void setCurrentOrgNumber(String entityNumber) {
    }

    public void setCurrentOrgLongNumber(String entityLongNumber) {
    }

    public Map<String, Set<String>> getMemberByTemplateScope(Object object, ITemplateModel templateModel, MemberPropCache memberPropCache, Map pageDims, Map varValues, boolean flag) {
        return null;
    }

    public void addFloatRelationList(Object object, FixTemplateModel fixModel, Map reportRelationMap, Set entityNumberSet) {
    }

    public Map<String, Set<String>> getMemberByTemplateScope(Object object, ITemplateModel templateModel, MemberPropCache memberPropCache, Map pageDims, Map varValues, Boolean booleanValue) {
        return null;
    }
}
