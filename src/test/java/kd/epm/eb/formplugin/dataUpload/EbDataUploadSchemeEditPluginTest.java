package kd.epm.eb.formplugin.dataUpload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class EbDataUploadSchemeEditPluginTest {

    static final String DATA = "data:src/test/resources/runner/p7/model.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void aSchemeNeedsATargetBusinessModel() throws Exception {
        List<String> shown = run(EbDataUploadSchemeEditPlugin.class.getName(), "eb_datauploadscheme", "eb", DATA, "model=1", "click:btn_ok");
        assertEquals("[error] 请先选择目标业务模型。", shown.get(shown.size() - 1));
    }
}
