// Stand-in, not the real class: only what this project calls, with plain defaults; serializable, as a function keeps its steps' data so.
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;

public class FunctionStepData implements java.io.Serializable {

    public void check(CheckResult checkResult) {
    }

    public kd.epm.eb.common.analysereport.constants.FunctionStepEnum getStepType() {
        return null;
    }

    public void selectQuote(kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo varQuoteInfo) {
    }
}
