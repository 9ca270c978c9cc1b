package kd.epm.eb.formplugin.dataModelTrans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class DataModelTransportTest {

    static final String DATA = "data:src/test/resources/runner/p7/model.txt";

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void importNeedsAFileAndExportNeedsAModel() throws Exception {
        List<String> shown = run(DataModelImportBillPlugin.class.getName(), "eb_datamodelimport", "eb", DATA, "click:btnsure");
        assertEquals("[tip] 请上传文件", shown.get(shown.size() - 1));
        shown = run(DataModelExportBillV2Plugin.class.getName(), "eb_datamodelexport", "eb", DATA, "special_appId=7", "item:exportap");
        assertEquals("[tip] 请选择需要导出的数据。", shown.get(shown.size() - 1));
    }
}
