package kd.epm.eb.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 9: the model list acts on a selected model only. */
class BgmdModelListTest {

    @Test
    void clearingDataNeedsASelectedModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmdModelList.class.getName(),
                "bgmd_model_list", "bgmd", "item:btn_cleardata");
        assertEquals("[tip] 请选择一条执行数据。", shown.get(shown.size() - 1));
    }
}
