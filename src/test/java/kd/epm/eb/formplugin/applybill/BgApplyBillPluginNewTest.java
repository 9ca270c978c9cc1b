package kd.epm.eb.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** A new apply bill, opened through the runner with the ids a list passes, saved once the scheme is assigned. */
class BgApplyBillPluginNewTest {

    private static List<String> open(String yearId) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgApplyBillPluginNew.class.getName(), "eb_bgapplybill", "eb",
                "data:src/test/resources/runner/pS/model.txt", "data:src/test/resources/runner/p5/applybill.txt", "modelId=1L", "orgId=102L",
                "schemeId=40L", "yearId=" + yearId, "versionId=502L", "dataTypeId=503L", "bgApplyENtryInfo={\"entryTemplateConfig\":{}}", "op:save");
    }

    @Test
    void savesWithACodeRuleNumber() throws Exception {
        List<String> shown = open("501L");
        // no apply template of the model in the store: the entry info isn't built
        assertTrue(shown.contains("[exception] loadCustomControlMetas: 当前用户没有该方案分配给当前组织的模板权限。"), shown.toString());
        assertTrue(shown.contains("[value] applyscheme = 40") && shown.contains("[value] billtype = APPLY"), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.matches("\\[value] billnumber = eb_bgapplybill-\\d+")), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[saved] eb_bgapplybill ")), shown.toString());
    }

    @Test
    void notSavedWhenTheSchemeIsNotAssigned() throws Exception {
        List<String> shown = open("599L");
        assertTrue(shown.contains("[tip] 组织所在的方案已取消下达。"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[saved]")), shown.toString());
    }
}
