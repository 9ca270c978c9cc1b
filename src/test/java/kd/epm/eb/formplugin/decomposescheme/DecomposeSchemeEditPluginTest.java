package kd.epm.eb.formplugin.decomposescheme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 47: a new split scheme on the user's model; a step is added only once number, name and business model are set. */
class DecomposeSchemeEditPluginTest {

    @Test
    void addStepChecksTheBaseInfoThenOpensTheFirstStep() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                DecomposeSchemeEditPlugin.class.getName(), "eb_decomposescheme", "eb", "data:src/test/resources/runner/pS/rulemodel.txt",
                "item:addstep", "change:number=DS01", "change:name=ml:Split 1", "item:addstep",
                "change:bizctrlrange=@eb_businessmodel:5", "item:addstep");
        assertTrue(shown.contains("[value] model = 1"), shown.toString());
        assertTrue(shown.contains("[tip] 请填写编码") && shown.contains("[tip] 请选择业务模型。"), shown.toString());
        String last = shown.get(shown.size() - 1);
        assertTrue(last.startsWith("[show form]") && last.contains("formId=eb_decpstepform") && last.contains("{number=step1}"), shown.toString());
    }
}
