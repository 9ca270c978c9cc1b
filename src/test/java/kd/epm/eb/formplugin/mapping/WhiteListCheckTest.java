package kd.epm.eb.formplugin.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The white list check: every error of a list is gathered, each with the entry row it is about. */
class WhiteListCheckTest {

    @Test
    void reportsEachProblemWithItsRow() {
        Store.clear();
        DynamicObject whiteList = Store.newObject("eb_whitelist");
        whiteList.set("number", "W01");
        whiteList.getDynamicObjectCollection("bill").addNew().set("number", "er_dailyreimbursebill");
        String[][] rows = {{"bos_user", "U01"}, {"", "U02"}, {"bos_user", "U01"}};
        for (String[] row : rows) {
            DynamicObject entry = whiteList.getDynamicObjectCollection("entryentity").addNew();
            entry.set("biztype", row[0]);
            entry.set("biznumber", row[1]);
        }
        CheckResult result = new WhiteListCheck().validate(whiteList, 0);
        String[] errors = result.validateStr.toString().split("\r\n");
        assertEquals(2, errors.length, result.validateStr.toString());
        assertTrue(errors[0].contains("第2行的业务基础资料类型不能为空"), errors[0]);
        assertTrue(errors[1].contains("分录业务基础资料编码(U01)重复"), errors[1]);
        assertEquals(Arrays.asList(2, 3), result.rowIndexes);
    }
}
