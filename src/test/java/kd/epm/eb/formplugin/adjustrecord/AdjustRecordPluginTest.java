package kd.epm.eb.formplugin.adjustrecord;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The adjustment history panel, opened through the runner without the cell it is about. */
class AdjustRecordPluginTest {

    @Test
    void needsThePageParameters() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                AdjustRecordPlugin.class.getName(), "eb_adjustrecord", "eb");
        assertTrue(shown.contains("[exception] afterCreateNewData: 获取页面配置参数失败，请退出面板重试。"), shown.toString());
    }
}
