package kd.epm.eb.formplugin.dataModelTrans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Model transport: the repairs of the leaf flags and of the period dates of a model chosen in the export page's model tree. */
class DataModelExportBillV2PluginTest {

    @Test
    void repairSetsTheLeafFlagsFromTheTree() throws Exception {
        Store.clear();
        // tree:1 picks model 1 from transport.txt before the repair runs.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataModelExportBillV2Plugin.class.getName(),
                "eb_datamodelexport", "eb", "data:src/test/resources/runner/data/transport.txt", "special_appId=7", "tree:1", "item:btn_prepareisleaf");
        assertEquals("[tip] 修复完成。", shown.get(shown.size() - 1));
        // The leaf flags follow the member tree in transport.txt: 101 is not a leaf, 102 and 103
        // are.
        assertEquals(false, Store.byId("epm_entitymembertree", 101L).getBoolean("isleaf"));
        assertEquals(true, Store.byId("epm_entitymembertree", 102L).getBoolean("isleaf"));
        assertEquals(true, Store.byId("epm_entitymembertree", 103L).getBoolean("isleaf"));
    }

    /** The periods' start was moved to the 26th: a month added later with the default dates is moved to it too. */
    @Test
    void periodRepairSetsTheDatesFromTheModifiedStart() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataModelExportBillV2Plugin.class.getName(),
                "eb_datamodelexport", "eb", "data:src/test/resources/runner/data/transport.txt", "data:src/test/resources/runner/data/period.txt",
                "special_appId=7", "tree:1", "item:btn_periodtime");
        assertEquals("[tip] 修复完成。", shown.get(shown.size() - 1));
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
        // With the start on the 26th, the month starting 2026-02-26 ends the day before the next
        // start, 2026-03-25.
        assertEquals("2026-02-26", day.format(Store.byId("epm_bperiodmembertree", 303L).getDate("startdate")));
        assertEquals("2026-03-25", day.format(Store.byId("epm_bperiodmembertree", 303L).getDate("enddate")));
        // The year period ends on the 25th of its last month, 2027-01-25.
        assertEquals("2027-01-25", day.format(Store.byId("epm_bperiodmembertree", 301L).getDate("enddate")));
    }

    /**
     * M01 and then M02 exported on the page (one thread): each file holds its own model's rows. A click on the finished export task creates
     * the job's click class, which opens the transport log of the user who ran it.
     */
    @Test
    void clickOnTheFinishedExportOpensTheUsersTransportLog() throws Exception {
        Store.clear();
        // Two exports, of models 1 and 2, then a click on the finished task; taskclick takes no
        // value.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataModelExportBillV2Plugin.class.getName(),
                "eb_datamodelexport", "eb", "data:src/test/resources/runner/data/transport.txt", "data:src/test/resources/runner/data/transportinto.txt",
                "special_appId=7", "tree:1", "item:exportap", "tree:2", "item:exportap", "taskclick:");
        List<String> models = new java.util.ArrayList<>();
        for (String line : shown) {
            if (line.startsWith("[client action] download ")) {
                // Skips the 25 characters of "[client action] download " to get the file's key;
                // the file holds a Base64-serialized JSON string, and index 1 is the first row
                // after each table's header row.
                models.add(com.alibaba.fastjson.JSON.parseObject((String) kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(new String(
                        kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(line.substring(25)).readAllBytes(), "UTF-8")))
                        .getJSONObject("epm_model").getJSONArray("t_eb_model").getJSONObject(1).getString("FNUMBER"));
            }
        }
        // One file per export, in the order the models were picked.
        assertEquals(List.of("M01", "M02"), models);
        // The last two lines: the task's click class, then the log list filtered to creator 1.
        assertEquals(List.of("[task click] kd.epm.eb.formplugin.dataModelTrans.async.task.DataModelExportTaskClick",
                "[show form] ListShowParameter{billFormId=bgmd_modeltransport_log, openStyle=showType=Modal, multiSelect=true, showTitle=true, "
                        + "lookUp=false, listFilterParameter=[creater = 1]} customParams={creater=1}"), shown.subList(shown.size() - 2, shown.size()));
    }
}
