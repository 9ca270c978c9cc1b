package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The rule group list needs a model to work in. */
class BizRuleGroupListPlugin2Test {

    @Test
    void withoutAnyModelTheListAsksForOne() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(BizRuleGroupListPlugin2.class.getName(), "eb_bizruleset", "eb");
        assertTrue(shown.contains("[tip] 不存在任何体系，请新增体系。"), shown.toString());
    }
}
