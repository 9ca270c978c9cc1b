package kd.epm.eb.formplugin.report.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * Sharing query Q01 (report 95 of the query tree) with two users: without receivers a tip; with Zhang and Li a
 * message to both and a share record each; sharing again asks to overwrite and replaces the records.
 */
class ShareQuerySettingPluginTest {

    @Test
    void sharesTheQueryWithEachReceiverOnce() throws Exception {
        String dir = "src/test/resources/runner/reports/";
        Store.clear();
        // The JSON files are trimmed because each goes in as one argument value. The first OK has
        // no receiver; the third shares again and asks to overwrite.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ShareQuerySettingPlugin.class.getName(),
                "eb_sharequerysetting", "bgm", "data:" + dir + "excelquery.txt", "data:" + dir + "share.txt", "model=9L", "dataset=91L",
                "isMyShareNode=false", "cache_tab=tab_myreport", "currentNodeId=95", "reportId=95", "templatetype=1",
                "TemplateModel=" + Files.readString(Path.of(dir + "share.json")).trim(), "cacheTreeNode=" + Files.readString(Path.of(dir + "share-tree.json")).trim(),
                "click:btn_ok", "change:receiver=[@bos_user:7,@bos_user:8]", "click:btn_ok", "click:btn_ok", "confirm:Yes");
        assertTrue(shown.contains("[tip] 请选择接收人。") && shown.contains("[success] [Zhang, Li] 分享成功"), shown.toString());
        assertTrue(shown.contains("[confirm] 该报表已经分享给Zhang,Li，再次分享会将原有报表覆盖，是否继续？"), shown.toString());
        // Two records after sharing twice with two receivers, so sharing again replaces the
        // records instead of adding to them.
        List<DynamicObject> shares = Store.find("eb_reportshare", null, null, 0);
        // Sorted, because the order of the find is not relied on.
        assertEquals(List.of("7 Q01 95", "8 Q01 95"), shares.stream().map(s -> s.getString("receiver") + " " + s.getString("number") + " " + s.getString("reportid"))
                .sorted().toList());
        // each share keeps the query's dimension settings: Account shown with its two page members
        assertTrue(shares.get(0).getString("querysetting").contains("\"Account\":\"1\""), shares.get(0).getString("querysetting"));
    }
}
