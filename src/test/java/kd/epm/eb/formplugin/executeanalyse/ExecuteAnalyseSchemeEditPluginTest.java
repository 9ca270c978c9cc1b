package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 87: execution analysis schemes and reports, run through the runner. */
class ExecuteAnalyseSchemeEditPluginTest {

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void aNewSchemeNeedsADatasetASaveAndAName() throws Exception {
        List<String> shown = run(ExecuteAnalyseSchemeEditPlugin.class.getName(), "eb_execschemeentity", "eb", "model=1L",
                "item:displaysetting", "item:btn_view", "change:number=S01", "change:name=  ", "item:btn_save");
        assertTrue(shown.contains("[value] model = 1"));
        assertTrue(shown.contains("[tip] 请选择数据集。"));
        assertTrue(shown.contains("[tip] 请先保存方案"));
        assertEquals("[tip] 保存失败，名称不能为纯空格。", shown.get(shown.size() - 1));
    }

    @Test
    void theReportIsBehindTheLicence() throws Exception {
        List<String> shown = run(ExecuteAnalyseReportPlugin.class.getName(), "eb_executeanalyselist_nbg", "eb", "model=1L");
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("[refused]")));
    }
}
