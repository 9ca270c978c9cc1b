package kd.epm.eb.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 42: the apply-bill list filters on the first scheme group of the model's assigned schemes and their organisations. */
class BgApplybillListPluginTest {

    @Test
    void listsTheBillsOfTheAssignedSchemesOrgs() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgApplybillListPlugin.class.getName(), "eb_bgapplybill", "eb",
                "data:src/test/resources/runner/pS/model.txt", "data:src/test/resources/runner/p5/applylist.txt", "data:src/test/resources/runner/p5/applyentry.txt",
                "data:src/test/resources/runner/p5/collect.txt", "select:49", "link:billnumber", "child:" + BgApplyBillPluginNew.class.getName(),
                "page:tabap=tabentryentity1", "back:");
        assertTrue(shown.contains("[list filter] [model = 1, datatype = 503, year = 501, version = 502, org in [102, 103], billtype in [apply, collect]]"), shown.toString());
        // the bill-number link of the focused row (Branch's APB-002) opens that bill
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] BaseShowParameter{formId=eb_bgapplybill, pkId=49,") && l.contains("orgId=103, modelId=1, billnumber=APB-002")), shown.toString());
        assertTrue(shown.contains("[value] billnumber = APB-002") && shown.get(shown.size() - 1).equals("[opened] eb_bgapplybill")
                && shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
    }
}
