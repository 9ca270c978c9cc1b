package kd.epm.eb.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 11: the dimension manager needs a model; with none (no param, no user choice, no default) opening reports it. */
class DimensionManagerListTest {

    @Test
    void noModelIsReported() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimensionManagerList.class.getName(),
                "epm_dimensionmanager", "eb");
        assertTrue(shown.contains("[exception] afterCreateNewData: 不存在任何体系，请新增体系。"), shown.toString());
    }
}
