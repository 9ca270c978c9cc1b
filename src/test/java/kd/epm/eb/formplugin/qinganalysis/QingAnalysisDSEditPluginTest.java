package kd.epm.eb.formplugin.qinganalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class QingAnalysisDSEditPluginTest {

    static final String DATA = "data:src/test/resources/runner/p7/model.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void aDataSourceNeedsAModelAndADataset() throws Exception {
        List<String> shown = run(QingAnalysisDSEditPlugin.class.getName(), "eb_qingds", "eb", DATA);
        assertTrue(shown.contains("[error] 体系为空。"), shown.toString());
        shown = run(QingAnalysisDSEditPlugin.class.getName(), "eb_qingds", "eb", DATA, "model=1", "change:name=ml:DS1", "item:btn_save");
        assertEquals("[tip] 请选择数据集。", shown.get(shown.size() - 1));
    }
}
