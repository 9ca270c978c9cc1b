// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.ruleFunction;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

public class RuleFunctionUtils {

    public static void putMemberQuoteViewMap(Object id, Long viewId, MemberQuoteDao memberQuoteDao) {
    }

    public static void removeCtControlMem(Object number, Set ctMembers) {
    }

    public static void putInChildFun(Map newFunctionMap, RuleFunction value) {
    }

    public static String getFunctionShowString(List memberConditionList) {
        return null;
    }

    public static String getRelationDimNumber(Object relationFunction) {
        return null;
    }
}
