package kd.epm.eb.formplugin.combinoffset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class OffsetRuleSettingPluginTest {

    static final String DATA = "data:src/test/resources/runner/p7/model.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void aRuleNeedsAnIntercompanyDimension() throws Exception {
        List<String> shown = run(OffsetRuleSettingPlugin.class.getName(), "eb_offsetrule", "eb", DATA, "item:btn_save");
        assertEquals("[tip] 当前业务模型没有关联往来组织维度，请在业务模型关联往来组织维度。", shown.get(shown.size() - 1));
    }
}
