// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import kd.epm.eb.common.applytemplatecolumn.ColumnList;

public class ApplyBizplanHelper {

    public static TemplateBizPlan getTemplateBizPlan(long templateId, ColumnList columnList1) {
        return null;
    }

    public static TemplateBizPlan getTemplateBizPlan(Long templateId, ColumnList columnList) {
        return null;
    }
}
