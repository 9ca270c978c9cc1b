package kd.epm.eb.formplugin.memberedit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * Job 16: a new member of a custom dimension opens under the member of the parent view member it was added from, and
 * saves once its parent exists.
 */
class UserDefinedMemberEditTest {

    @Test
    void aNewMemberSavesUnderItsParent() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(UserDefinedMemberEdit.class.getName(),
                "epm_userdefinedmembertree", "bgmd", "model=1L", "dimensionId=13L", "parentId=3301L", "id=0L",
                "data:src/test/resources/runner/p1/model.txt", "change:number=P02", "change:name=ml:Cars", "op:save");
        assertTrue(shown.contains("[value] parent = 301"), shown.toString());
        assertTrue(shown.contains("[value] shownumber = P02"), shown.toString());
        assertTrue(shown.contains("[success] 保存成功"), shown.toString());
    }
}
