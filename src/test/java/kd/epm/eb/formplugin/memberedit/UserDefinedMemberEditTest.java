package kd.epm.eb.formplugin.memberedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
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

    /**
     * Under app eb (the OLAP stand-in online for an existing model) the entity's save operation plug-ins check the number and the
     * name: a number with a space is refused with their rules and nothing is saved; a good one is saved after the parent's child.
     */
    @Test
    void theSaveOperationPluginsCheckNumberAndName() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(UserDefinedMemberEdit.class.getName(),
                "epm_userdefinedmembertree", "eb", "model=1L", "dimensionId=13L", "parentId=301L", "id=0L", "data:src/test/resources/runner/p1/model.txt",
                "opplugin:kd.epm.eb.formplugin.saveop.NumberCheckSaveOp", "opplugin:kd.epm.eb.formplugin.saveop.NameCheckSaveOp",
                "change:number=P 02", "change:name=ml:Cars", "op:save", "change:number=P02", "op:save");
        assertTrue(shown.contains("[validation error] “编码”应遵守以下规则："), shown.toString());
        assertTrue(shown.contains("[operation failed] save"), shown.toString());
        List<DynamicObject> saved = Store.find("epm_userdefinedmembertree", new QFilter("model", "=", 1L), "dseq", 0);
        assertEquals(3, saved.size());
        assertEquals("P02", saved.get(2).getString("number"));
        assertEquals(3, saved.get(2).getInt("dseq"));
        assertEquals(301L, saved.get(2).getLong("parent"));
    }
}
