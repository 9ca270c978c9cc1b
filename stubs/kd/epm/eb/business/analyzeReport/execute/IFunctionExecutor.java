// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.FunctionExecContext;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;

public interface IFunctionExecutor {

    default FunctionResult executeNoData(FunctionExecContext functionExecContext) {
        return null;
    }
}
