package kd.epm.eb.formplugin.logmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner on the change log of the OLAP stand-in. */
class EpbsOlapLogNewPluginTest {

    static final String DATA = "data:src/test/resources/runner/data/cube.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    /** The log of the data set's cells, restricted to the picked entity, newest first; without a data set: its own tip. */
    @Test
    void listsTheChangesOfThePickedMembers() throws Exception {
        List<String> shown = run(EpbsOlapLogNewPlugin.class.getName(), "epbs_olaplog", "eb", DATA, "KEY_MODEL_ID=5L", "dataset=51L",
                "closed:entity=rows:512", "item:btn_query");
        List<String> rows = shown.stream().filter(s -> s.startsWith("[grid row] entryentity")).collect(Collectors.toList());
        // Two changes of the one cell, newest first: 90 became 100, after 80 became 90. Each row's
        // oldvalue is the next row's value.
        assertEquals(2, rows.size(), shown.toString());
        assertTrue(rows.get(0).contains("members=Entity:E01, Account:A01, Version:ACTUAL, Metric:Money, value=100.00, oldvalue=90.00"));
        assertTrue(rows.get(1).contains("value=90.00, oldvalue=80.00"));

        // Without a data set the query stops at its tip, which is the last line.
        shown = run(EpbsOlapLogNewPlugin.class.getName(), "epbs_olaplog", "eb", DATA, "KEY_MODEL_ID=5L", "item:btn_query");
        assertEquals("[tip] 请选择数据集。", shown.get(shown.size() - 1));
    }
}
