package kd.epm.eb.formplugin.formula.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;

/** The older rule list enables, disables and deletes only the chosen rules. */
class BizRuleUtilsTest {

    private static Object newRule(String number) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(BizRuleUtils.ENTITY);
        rule.set("number", number);
        rule.set("enable", "1");
        return SaveServiceHelper.save(new DynamicObject[]{rule})[0];
    }

    @Test
    void disablingAndDeletingTouchOnlyTheChosenRules() {
        Store.clear();
        Object first = ((DynamicObject) newRule("R1")).getPkValue();
        Object second = ((DynamicObject) newRule("R2")).getPkValue();

        BizRuleUtils.changeBizruleStatus(Collections.singletonList(first), false);
        assertEquals("0", BusinessDataServiceHelper.loadSingle(first, BizRuleUtils.ENTITY).getString("enable"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(second, BizRuleUtils.ENTITY).getString("enable"));

        BizRuleUtils.deleteBizRuleByIds(Collections.singletonList(first));
        assertNull(BusinessDataServiceHelper.loadSingle(first, BizRuleUtils.ENTITY));
        assertEquals("R2", BusinessDataServiceHelper.loadSingle(second, BizRuleUtils.ENTITY).getString("number"));
    }
}
