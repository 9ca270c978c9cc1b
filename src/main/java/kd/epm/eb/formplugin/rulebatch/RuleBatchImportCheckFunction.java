package kd.epm.eb.formplugin.rulebatch;

import java.util.function.Function;
import kd.bos.form.IFormView;
import kd.epm.eb.common.pojo.ImportCheckPojo;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * Check of a rule batch import, run by the import page before it returns the file: the uploaded
 * workbook must fit the batch plan the rule batch page sent along (as JSON, the check parameter).
 */
public class RuleBatchImportCheckFunction implements Function<ImportCheckPojo, Boolean> {

    @Override
    public Boolean apply(ImportCheckPojo importCheckPojo) {
        ImportPojo importPojo = importCheckPojo.getImportPojo();
        // The check parameter must be JSON that reads as a RuleBatchPlanPojo.
        RuleBatchPlanPojo ruleBatchPlanPojo = JsonUtils.readValue(importPojo.getCheckParamString(), RuleBatchPlanPojo.class);
        // The check passes only when the left value is Boolean.TRUE. A null or false left value
        // fails it.
        return Boolean.TRUE.equals(RuleBatchUtils.getNeedCreateNewRuleBatchPlanRowPojoListPair(
                (IFormView) importCheckPojo.getFormView(), importPojo, ruleBatchPlanPojo).getLeft());
    }
}
