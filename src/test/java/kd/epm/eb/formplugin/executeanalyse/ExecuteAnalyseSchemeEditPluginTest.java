package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.orm.query.QFilter;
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
    void aNewSchemeOnTheDatasetDimensionsIsSavedAndOpensItsReport() throws Exception {
        List<String> shown = run(ExecuteAnalyseSchemeEditPlugin.class.getName(), "eb_execschemeentity", "eb", "model=1L", "busModel=7L",
                "data:src/test/resources/runner/p9/execscheme.txt", "item:btn_view", "change:number=S01", "change:name=  ", "item:btn_save",
                "change:name=Plan", "change:status=true", "item:btn_save", "item:btn_view");
        // Account on rows, the budget period on columns, the other dimensions of the data set on the page
        assertTrue(shown.containsAll(List.of("[value] row_account = All accounts_ALL_EXCLUDE",
                "[value] col_budgetperiod = All periods_ALL_EXCLUDE", "[value] page_entity = All entities_ALL_EXCLUDE")), String.join("\n", shown));
        assertTrue(shown.contains("[tip] 请先保存方案"));
        assertTrue(shown.contains("[tip] 保存失败，名称不能为纯空格。"));
        assertTrue(shown.contains("[success] 保存成功。"));
        assertEquals(1, Store.find("eb_execschemeentity", new QFilter("number", "=", "S01"), null, 0).size());
        assertTrue(shown.get(shown.size() - 1).startsWith("[show form] ReportShowParameter{formId=eb_execanalysereport"));
    }

    @Test
    void theReportIsBehindTheLicence() throws Exception {
        List<String> shown = run(ExecuteAnalyseReportPlugin.class.getName(), "eb_executeanalyselist_nbg", "eb", "model=1L");
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("[refused]")));
    }
}
