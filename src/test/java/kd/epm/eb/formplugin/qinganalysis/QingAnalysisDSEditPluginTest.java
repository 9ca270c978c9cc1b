package kd.epm.eb.formplugin.qinganalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class QingAnalysisDSEditPluginTest {

    static final String DATA = "data:src/test/resources/runner/p7/model.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void aDataSourceNeedsAModelAndADataset() throws Exception {
        List<String> shown = run(QingAnalysisDSEditPlugin.class.getName(), "eb_qingds", "eb", DATA);
        assertTrue(shown.contains("[error] 体系为空。"), shown.toString());
        shown = run(QingAnalysisDSEditPlugin.class.getName(), "eb_qingds", "eb", DATA, "model=1", "change:name=ml:DS1", "item:btn_save");
        assertEquals("[tip] 请选择数据集。", shown.get(shown.size() - 1));
    }

    /** The data set's dimensions go to their default areas; the saved data source keeps its id, so saving again updates it. */
    @Test
    void aDataSourceIsSavedAndSavedAgain() throws Exception {
        List<String> shown = run(QingAnalysisDSEditPlugin.class.getName(), "eb_qingds", "eb", "data:src/test/resources/runner/p7/cube.txt", "model=5",
                "change:name=ml:DS1", "change:dataset=@eb_dataset:51", "item:btn_save", "change:name=ml:DS1b", "item:btn_save");
        assertEquals("[success] 保存成功。", shown.get(shown.size() - 1));
        List<kd.bos.dataentity.entity.DynamicObject> saved = Store.find("eb_qinganalysisds", null, null, 0);
        assertEquals(1, saved.size());
        assertEquals(List.of("DS1b", "51", "61", "Entity,Account", "Metric"), List.of(saved.get(0).getString("name"), saved.get(0).getString("dataset"),
                saved.get(0).getString("bizmodelid"), saved.get(0).getString("textfield"), saved.get(0).getString("valuefield")));
    }
}
