package kd.epm.eb.formplugin.rpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class RpaIntegrationListPluginTest {

    static final String DATA = "data:src/test/resources/runner/p7/model.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void copyAndDeleteNeedASelectedRow() throws Exception {
        List<String> shown = run(RpaIntegrationListPlugin.class.getName(), "eb_rpaintegration", "eb", DATA, "item:btn_copy", "item:btn_delete");
        assertTrue(shown.contains("[tip] 请选择一行要复制的数据。"), shown.toString());
        assertEquals("[exception] itemClick: 请选择数据。", shown.get(shown.size() - 1));
    }

    /** The selected integration is copied; an enabled one is not deleted; a disabled one is, after the confirm; the org map list opens on it. */
    @Test
    void copiesAndDeletesTheSelectedIntegration() throws Exception {
        List<String> shown = run(RpaIntegrationListPlugin.class.getName(), "eb_rpaintegration", "eb", DATA, "data:src/test/resources/runner/p7/rpa.txt",
                "select:751", "item:btn_copy", "select:752", "item:btn_delete", "select:751", "item:btn_delete", "confirm:Yes");
        assertTrue(shown.contains("[success] 复制成功。"), shown.toString());
        assertTrue(shown.contains("[exception] itemClick: RPA集成方案已启用，无法删除。"));
        assertTrue(shown.contains("[success] 删除成功。"));
        List<String> left = Store.find("eb_rpa_integration", null, "id", 0).stream().map(o -> o.getString("number") + "/" + o.getString("status"))
                .collect(java.util.stream.Collectors.toList());
        assertEquals(List.of("RPA02/1", "RPA01_copy/0"), left);
        shown = run(RpaEntityRefListPlugin.class.getName(), "eb_rpa_entity_ref_list", "eb", DATA, "data:src/test/resources/runner/p7/rpa.txt",
                "KEY_MODEL_ID=1L", "bizmodel=81L", "integrationId=752L", "filter:rpainte.name");
        assertTrue(shown.contains("[filter column] rpainte.name = 752"), shown.toString()); // the org map list on the model's integration
        assertTrue(shown.contains("[list filter] [rpainte = 752]"), shown.toString()); // its list's filter listener: that integration's rows
    }

    /** The export of scheme RS01 finds the report process of FT01 for E01 and E02 and its quote, and hands the two reports to the
     *  report export (an export log of their requests); the report engine that fills them is not played, so it ends empty. */
    @Test
    void theSchemeExportReachesTheReports() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RpaSchemeListPlugin.class.getName(), "eb_rpa_scheme",
                "eb", "data:src/test/resources/runner/p7/model.txt", "data:src/test/resources/runner/p7/rpa.txt", "select:761", "item:btn_export");
        assertEquals("[tip] 报表数据为空，请先编制报表。", shown.get(shown.size() - 1));
        List<String> requests = Store.find("eb_exportfilelist", null, null, 0).stream().map(o -> o.getString("message")).toList();
        assertEquals(2, requests.size(), requests.toString());
        assertTrue(requests.get(0).contains("\"entityId\":102") && requests.get(0).contains("\"processId\":767")
                && requests.get(0).contains("\"reportProcessId\":766") && requests.get(0).contains("\"sheetName\":\"Income statement\""), requests.get(0));
        assertTrue(requests.get(1).contains("\"entityId\":103") && requests.get(1).contains("\"processId\":768"), requests.get(1));
    }
}
