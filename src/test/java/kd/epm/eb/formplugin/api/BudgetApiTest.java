package kd.epm.eb.formplugin.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The budget web APIs, called through the runner as the host calls a web-API plug-in. */
class BudgetApiTest {

    static String result(String... args) throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
        return shown.get(shown.size() - 1);
    }

    @Test
    void closeBudgetClosesTheGivenRows() throws Exception {
        String shown = result(BudgetCloseApi.class.getName(), "eb_api", "eb",
                "data=[{\"billno\":\"B001\",\"entryid\":\"1\"},{\"billno\":\"B001\",\"entryid\":\"2\"}]");
        assertTrue(shown.contains("getSuccess=true") && shown.contains("关闭预算成功"), shown);
    }

    @Test
    void closeBudgetRefusesAnEmptyDataField() throws Exception {
        String shown = result(BudgetCloseApi.class.getName(), "eb_api", "eb", "data=[]");
        assertTrue(shown.contains("getSuccess=false") && shown.contains("字段值为空"), shown);
    }

    @Test
    void occupyWithoutAControlRuleIsNotControlled() throws Exception {
        String shown = result(BudgetOccupyApi.class.getName(), "eb_api", "eb",
                "data=[{\"billno\":\"B001\",\"amount\":\"100\"}]", "upstreamId=U1");
        assertTrue(shown.contains("getSuccess=true") && shown.contains("getData=DONTCONTROL"), shown);
    }

    @Test
    void occupyRefusesAMissingDataField() throws Exception {
        String shown = result(BudgetOccupyApi.class.getName(), "eb_api", "eb", "upstreamId=U1");
        assertTrue(shown.contains("getSuccess=false") && shown.contains("传入字段为空"), shown);
    }
}
