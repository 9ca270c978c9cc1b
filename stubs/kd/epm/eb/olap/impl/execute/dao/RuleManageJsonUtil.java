// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.execute.dao;

import java.util.List;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.model.DynamicInfoCollection;

public class RuleManageJsonUtil {

    public static DynamicInfoCollection getDyInfoCollection(String json) {
        return null;
    }

    public static List<FormulaCondition> getConditions2(String json) {
        return null;
    }

    public static Object writeValueAsString(List conditions) {
        return null;
    }

    public static Object writeInfoAsString(DynamicInfoCollection dynamicInfo) {
        return null;
    }

    public static FormulaMemberPojo getRefDimMembers(Object json) {
        return null;
    }

    public static Object writeInfoAsString(FormulaMemberPojo formulaMemberPojo) {
        return null;
    }
}
