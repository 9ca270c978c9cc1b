// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.rulebatch;

import java.util.List;
import kd.epm.eb.common.pojo.ExcelCellPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;

public class RuleBatchImportResultPojo {

    private List<ExcelCellPojo> errorExcelCellPojoList;
    private List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList;

    public RuleBatchImportResultPojo setErrorExcelCellPojoList(List<ExcelCellPojo> p0) {
        this.errorExcelCellPojoList = p0;
        return this;
    }

    public RuleBatchImportResultPojo setRuleBatchPlanRowPojoList(List<RuleBatchPlanRowPojo> p0) {
        this.ruleBatchPlanRowPojoList = p0;
        return this;
    }

    public List<ExcelCellPojo> getErrorExcelCellPojoList() {
        return errorExcelCellPojoList;
    }

    public List<RuleBatchPlanRowPojo> getRuleBatchPlanRowPojoList() {
        return ruleBatchPlanRowPojoList;
    }
}
