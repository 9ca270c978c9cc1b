package kd.epm.eb.formplugin.dataModelTrans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 63: a model import is confirmed only with an uploaded model file. */
class DataModelImportBillPluginTest {

    @Test
    void importNeedsAFile() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataModelImportBillPlugin.class.getName(),
                "eb_datamodelimport", "eb", "click:btnsure");
        assertEquals("[tip] 请上传文件", shown.get(shown.size() - 1));
    }
}
