// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.rulebatch;

import java.util.List;
import kd.epm.eb.common.pojo.ExcelCellPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;

public class RuleBatchImportResultPojo {

    private List<ExcelCellPojo> errorExcelCellPojoList;
    private List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList;

    public RuleBatchImportResultPojo setErrorExcelCellPojoList(List<ExcelCellPojo> errorExcelCellPojoList) {
        this.errorExcelCellPojoList = errorExcelCellPojoList;
        return this;
    }

    public RuleBatchImportResultPojo setRuleBatchPlanRowPojoList(List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList) {
        this.ruleBatchPlanRowPojoList = ruleBatchPlanRowPojoList;
        return this;
    }

    public List<ExcelCellPojo> getErrorExcelCellPojoList() {
        return errorExcelCellPojoList;
    }

    public List<RuleBatchPlanRowPojo> getRuleBatchPlanRowPojoList() {
        return ruleBatchPlanRowPojoList;
    }
}
