package kd.epm.eb.formplugin.sonmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 3: a sub model is created from a selected model only. */
class BgmdMainSubModelListTest {

    @Test
    void newSubModelNeedsASelectedModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmdMainSubModelList.class.getName(),
                "bgmd_mainsubmodel_list", "eb", "item:tblnewsub");
        assertEquals("[tip] 请选择一条执行数据。", shown.get(shown.size() - 1));
    }
}
