/*
 * Checks that ControlProcessRowInfo.createSaveEntry writes each multi-valued cell as comma-joined
 * numbers, with the matching names in a separate field ending in "cn".
 */
package kd.epm.eb.formplugin.control.controlprocess.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** A control process row is saved only with its operations and value fields in pairs. */
class ControlProcessRowInfoTest {

    /**
     * The row is for the daily reimbursement bill under the expense application, with the audit
     * operation already set. fromOuter is passed straight into the bill object.
     */
    private static ControlProcessRowInfo row(boolean fromOuter) {
        ControlProcessRowInfo row = new ControlProcessRowInfo();
        row.setBill(new BillObject(12L, "日常报销单", "er_dailyreimbursebill", fromOuter));
        row.setApplication(new BillObject(11L, "费用报销", "er", false));
        row.setCell("runoperation", Collections.singletonList(new SimpleObject(1L, "审核", "audit")));
        return row;
    }

    @Test
    void aPairIsSavedAsNumbersAndNames() {
        Store.clear();
        ControlProcessRowInfo row = row(false);
        row.setCell("runvalue", java.util.Arrays.asList(new SimpleObject(2L, "金额", "amount"), new SimpleObject(3L, "税额", "tax")));
        DynamicObject entry = row.createSaveEntry(1);
        // The two picked values are stored in the order given: numbers "amount,tax" and names
        // "金额,税额".
        assertEquals("amount,tax", entry.getString("runvalue"));
        assertEquals("金额,税额", entry.getString("runvaluecn"));
        assertEquals("audit", entry.getString("runoperation"));
    }
}
