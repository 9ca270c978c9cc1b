// Stand-in, not the real class: only what this project calls; its member filter is the data of its member-filter step.
package kd.epm.eb.common.analysereport.pojo.functions;

import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;

public class OrderFunction extends Function {

    public MemberFilter getMemberFilter() {
        return (MemberFilter) getStepData(FunctionStepEnum.MEMBERFILTER);
    }
}
