// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.functions;

import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;

public class OrderFunction extends Function {

    public MemberFilter getMemberFilter() {
        return null;
    }
}
