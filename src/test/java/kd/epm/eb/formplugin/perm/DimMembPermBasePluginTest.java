package kd.epm.eb.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 89: the member permission page opens on the user's model and its first dimension; users are added through a user list. */
class DimMembPermBasePluginTest {

    @Test
    void opensOnTheUsersModelAndAddsUsersFromAList() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DimMembPermBasePlugin.class.getName(),
                "eb_dimmembperm", "eb", "data:src/test/resources/runner/p1/model.txt", "item:adduser");
        assertTrue(shown.contains("[value] model = 1"), shown.toString());
        assertTrue(shown.contains("[value] dimensioncombo = Entity"), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] ListShowParameter{formId=bos_listf7, billFormId=bos_user")), shown.toString());
    }
}
