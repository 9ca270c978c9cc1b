// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import kd.epm.eb.common.pojo.MemberPojo;

public class RuleBatchCellPojo {

    public String getRowIdString() {
        return null;
    }

    public String getTypeString() {
        return null;
    }

    public String getDimensionNumberString() {
        return null;
    }

    public String getFormulaPojoUuidString() {
        return null;
    }

    public MemberPojo getMemberPojo() {
        return null;
    }
}
