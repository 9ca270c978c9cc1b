package kd.epm.eb.formplugin.excel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The Excel add-in API answers every method behind the licence check, which the stand-in refuses. */
class ExcelApiTest {

    @Test
    void methodsAreRefusedWithoutALicence() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream()))
                .run(ExcelApi.class.getName(), "excelapi", "bgm", "method=getModelList", "param=");
        // Only the last shown line carries the method's reply. The whole list is passed as the
        // failure message.
        assertTrue(shown.get(shown.size() - 1).contains("backData={error=No licence"), shown.toString());
    }
}
