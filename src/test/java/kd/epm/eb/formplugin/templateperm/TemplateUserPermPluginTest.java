package kd.epm.eb.formplugin.templateperm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 25: template user permissions, opened through the runner. */
class TemplateUserPermPluginTest {

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void allocatingNeedsATemplateAndUsersArePickedFromTheUserList() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin", "eb_templateuserperm", "bgmd",
                "data:src/test/resources/runner/p2/models.txt", "click:btn_allocate", "click:btn_select_user");
        assertTrue(shown.contains("[tip] 请选择要分配的模板。"), shown.toString());
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("[show form]") && s.contains("billFormId=bos_user")), shown.toString());
    }

    @Test
    void withoutAModelTheAllocationAsksForOne() throws Exception {
        List<String> shown = run("kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin", "eb_templateuserperm", "bgmd");
        assertTrue(shown.contains("[tip] 请选择体系。"), shown.toString());
    }
}
