package kd.epm.eb.formplugin.datalock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class DataLockListPluginTest {

    static final String DATA = "data:src/test/resources/runner/p7/model.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void savingLocksNeedsAModel() throws Exception {
        List<String> shown = run(DataLockListPlugin.class.getName(), "eb_datalock", "eb", DATA, "item:bar_save");
        assertEquals("[tip] 请先选择体系", shown.get(shown.size() - 1));
        shown = run(kd.epm.eb.formplugin.datalock.bgmdDataLock.BgmdDataLockListPlugin.class.getName(), "bgmd_datalock", "bgmd", DATA,
                "change:model=@epm_model:1", "item:bar_save");
        assertEquals("[tip] 请选择业务模型。", shown.get(shown.size() - 1));
    }
}
