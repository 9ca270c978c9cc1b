// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.var;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.dao.variable.VariableDto;

public class ReportVarUtil {

    public static String getVarValueNoError(Long modelId, String varNum, Map varMap, Object number) {
        return null;
    }

    public static VariableDto queryVariable(Long modelId, String dimensionNumberString, String memberNumStr) {
        return null;
    }

    public static DynamicObject getPeriodvariableDynamicObject(Long modelIdLong, String dimNum, Object numberString) {
        return null;
    }

    public static Map<String, VariableDto> queryAllVariable(Object id) {
        return null;
    }

    public static String getVarMemberName(Long modelId, String dimensionNumber, String memberNumber) {
        return null;
    }
}
