package kd.epm.eb.formplugin.bailorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * Job 20: the entrusted organisation page opens only for users with its view permission or the model's root permission (its
 * managers), on the first organisation view of the model's Entity dimension with that view's members.
 */
class BailOrgFormPluginTest {

    @Test
    void refusedWithoutViewPermission() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BailOrgFormPlugin.class.getName(), "eb_bailorg_modify", "eb");
        assertEquals("[refused] 您没有委托组织维护的查看权限！", shown.get(1));
    }

    @Test
    void opensForAManagerOfTheModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BailOrgFormPlugin.class.getName(), "eb_bailorg_modify", "eb",
                "model=1L", "data:src/test/resources/runner/p1/model.txt", "data:src/test/resources/runner/p1/managers.txt",
                "data:src/test/resources/runner/p1/bailorg.txt", "item:btn_query");
        assertTrue(shown.contains("[value] model = 1"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
        // the query opens on the organisation view the page focused in its view tree
        assertTrue(shown.stream().anyMatch(l -> l.contains("formId=eb_bailorg_query") && l.contains("orgview=43")), shown.toString());
    }
}
