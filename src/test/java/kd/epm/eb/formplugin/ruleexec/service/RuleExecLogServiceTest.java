/*
 * Checks that the rule-exec log service queues case runs as log rows. Two logs for model 1 are
 * created and read back from eb_ruleexeccaselog; their case text and order values are compared,
 * and both ids must be reported as cancellable.
 */
package kd.epm.eb.formplugin.ruleexec.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.Test;

/** Rule cases run from the case list wait in one queue, in the order they were submitted. */
class RuleExecLogServiceTest {

    @Test
    void submittedCasesQueueInOrderAndCanBeCancelled() {
        // Empties the store, so the order values come only from the two logs created below.
        Store.clear();
        Long first = RuleExecLogService.getInstance().createJonLog(1L, "C01-case one");
        Long second = RuleExecLogService.getInstance().createJonLog(1L, "C02-case two");

        DynamicObject firstLog = BusinessDataServiceHelper.loadSingle(first, "eb_ruleexeccaselog");
        DynamicObject secondLog = BusinessDataServiceHelper.loadSingle(second, "eb_ruleexeccaselog");
        assertEquals("C01-case one", firstLog.getString("case"));
        // Queue order is consecutive: if the first log's order is 3, the second's must be 4.
        assertEquals(firstLog.getInt("order") + 1, secondLog.getInt("order"));

        Set<Long> ids = new HashSet<>();
        ids.add(first);
        ids.add(second);
        // Neither log has started, so both ids must come back as cancellable.
        assertTrue(RuleExecLogService.getInstance().getCanCancelTaskLogIds(ids).containsAll(ids));
    }
}
