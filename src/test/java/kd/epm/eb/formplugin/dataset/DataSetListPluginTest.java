package kd.epm.eb.formplugin.dataset;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 19: the dataset page needs a model before it shows anything. */
class DataSetListPluginTest {

    @Test
    void asksForAModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataSetListPlugin.class.getName(), "eb_dataset", "eb");
        assertTrue(shown.contains("[visible] false: billlistap"), shown.toString());
        assertTrue(shown.contains("[tip] 请先选择体系"), shown.toString());
    }

    /** Job 19 with a model: the catalog tree is built, the root shows all data sets, a catalog its own. */
    @Test
    void buildsTheCatalogTree() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataSetListPlugin.class.getName(), "eb_dataset", "eb",
                "model=1L", "data:src/test/resources/runner/p1/model.txt", "data:src/test/resources/runner/pK1/dataset.txt",
                "click:btnadd", "tree:52", "tree:71", "click:btnaddcatalog");
        assertTrue(shown.contains("[control data] billlistap filter model = 1"), shown.toString());
        assertTrue(shown.contains("[tip] 请选择数据集分类。"), shown.toString());
        assertTrue(shown.contains("[control data] billlistap filter catalog in [52]"), shown.toString());
        assertTrue(shown.contains("[tip] 数据集下不可新增分类。"), shown.toString());
    }
}
