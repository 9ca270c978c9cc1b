// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analyzeReport.service;

import java.util.Map;
import kd.epm.eb.business.analyzeReport.execute.IFunctionExecutor;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.functions.Function;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;

public class AnalyseRptVarExecUtil {

    public static Map<Long, IFunctionExecutor> parseFunction(VarParams varParams, boolean flag) {
        return null;
    }

    public static FunctionResult executeFunction4Show(Function functionObj, Map pageDimMembers, Map memberVarValInfo) {
        return null;
    }
}
