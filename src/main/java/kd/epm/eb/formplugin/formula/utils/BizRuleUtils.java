/*
 * Enables, disables or deletes business rules chosen by id: the status change loads only id and
 * enable, writes "1" or "0" and saves the batch; deletion filters by the same id list without
 * loading.
 */
package kd.epm.eb.formplugin.formula.utils;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Changes to the business rules of the older rule list (eb_bizruleentity).
 */
public class BizRuleUtils {

    public static final String ENTITY = "eb_bizruleentity";

    /** Enables ("1") or disables ("0") the given rules. */
    public static void changeBizruleStatus(List<Object> idList, boolean status) {
        // Ids with no matching rule yield no row, so they are skipped without error.
        DynamicObject[] rules = BusinessDataServiceHelper.load(ENTITY, "id,enable", new QFilter[]{new QFilter("id", "in", idList)});
        for (DynamicObject rule : rules) {
            rule.set("enable", status ? "1" : "0");
        }
        SaveServiceHelper.save(rules);
    }

    public static void deleteBizRuleByIds(List<Object> ids) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
