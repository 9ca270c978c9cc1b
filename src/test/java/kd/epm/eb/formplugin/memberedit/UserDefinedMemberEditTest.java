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
 * A new member of a custom dimension opens under the member of the parent view member it was added from, and
 * saves once its parent exists.
 */
class UserDefinedMemberEditTest {

    @Test
    void aNewMemberSavesUnderItsParent() throws Exception {
        Store.clear();
        // parentId is a view member; the form shows the member it stands for (301) as the parent.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(UserDefinedMemberEdit.class.getName(),
                "epm_userdefinedmembertree", "bgmd", "model=1L", "dimensionId=13L", "parentId=3301L", "id=0L",
                "data:src/test/resources/runner/platform/model.txt", "change:number=P02", "change:name=ml:Cars", "op:save");
        assertTrue(shown.contains("[value] parent = 301"), shown.toString());
        assertTrue(shown.contains("[value] shownumber = P02"), shown.toString());
        assertTrue(shown.contains("[success] 保存成功"), shown.toString());
    }

    /**
     * An existing member opened from its view member (app bgmd) in edit status, as the dimension manager opens it, loads that view
     * member's values and saves its new name; its place among its siblings (dseq) stays. Without the manager's permission the save is
     * cancelled and the store keeps the old name.
     */
    @Test
    void anExistingMemberIsEditedFromItsViewMember() throws Exception {
        Store.clear();
        // This run has no managers file, so the save is cancelled and the stored name stays Bikes.
        new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(UserDefinedMemberEdit.class.getName(), "epm_userdefinedmembertree", "bgmd",
                "model=1L", "dimensionId=13L", "viewMemberId=4202L", "pkId=302L", "status=EDIT", "isAllChild=false",
                "data:src/test/resources/runner/platform/model.txt", "change:name=ml:Bicycles", "op:save");
        assertEquals("Bikes", Store.byId("epm_userdefinedmembertree", 302L).getString("name"));
        // The store is cleared so that the second run starts from the file's data, not from the
        // first run.
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(UserDefinedMemberEdit.class.getName(),
                "epm_userdefinedmembertree", "bgmd", "model=1L", "dimensionId=13L", "viewMemberId=4202L", "pkId=302L", "status=EDIT", "isAllChild=false",
                "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/managers.txt", "change:name=ml:Bicycles", "op:save");
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[exception]") || l.startsWith("[failed]")), shown.toString());
        // The loaded view member puts the member at level 2; dseq must stay 2 after the rename.
        assertTrue(shown.contains("[value] level = 2"), shown.toString());
        assertTrue(shown.contains("[success] 保存成功"), shown.toString());
        assertEquals("Bicycles", Store.byId("epm_userdefinedmembertree", 302L).getString("name"));
        assertEquals(2, Store.byId("epm_userdefinedmembertree", 302L).getInt("dseq"));
    }

    /**
     * Under app eb (the OLAP stand-in online for an existing model) the entity's save operation plug-ins check the number and the
     * name: a number with a space is refused with their rules and nothing is saved; a good one is saved after the parent's child.
     */
    @Test
    void theSaveOperationPluginsCheckNumberAndName() throws Exception {
        Store.clear();
        // The first save with "P 02" fails the number rule and stores nothing; the second with P02
        // is stored.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(UserDefinedMemberEdit.class.getName(),
                "epm_userdefinedmembertree", "eb", "model=1L", "dimensionId=13L", "parentId=301L", "id=0L", "data:src/test/resources/runner/platform/model.txt",
                "opplugin:kd.epm.eb.formplugin.saveop.NumberCheckSaveOp", "opplugin:kd.epm.eb.formplugin.saveop.NameCheckSaveOp",
                "change:number=P 02", "change:name=ml:Cars", "op:save", "change:number=P02", "op:save");
        assertTrue(shown.contains("[validation error] “编码”应遵守以下规则："), shown.toString());
        assertTrue(shown.contains("[operation failed] save"), shown.toString());
        // Sorted by dseq, the new member is last: third, dseq 3, under 301.
        List<DynamicObject> saved = Store.find("epm_userdefinedmembertree", new QFilter("model", "=", 1L), "dseq", 0);
        assertEquals(3, saved.size());
        assertEquals("P02", saved.get(2).getString("number"));
        assertEquals(3, saved.get(2).getInt("dseq"));
        assertEquals(301L, saved.get(2).getLong("parent"));
    }

    /** A new entity member takes effect (name and business rows) from the model's begin date, 1 January of its first fiscal year. */
    @Test
    void aNewEntityMemberTakesEffectFromTheModelsBeginDate() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(EntityMemberEdit.class.getName(),
                "epm_entitymembertree", "eb", "model=1L", "dimensionId=11L", "parentId=101L", "id=0L", "data:src/test/resources/runner/platform/model.txt",
                "init:namechangerds[0].seq=int:1", "init:bizchangerds[0].seq=int:1", "change:number=E03", "change:name=ml:Branch", "op:save");
        // Four lines follow the save line; any further output after the save moves this index.
        assertTrue(shown.get(shown.size() - 5).startsWith("[saved] epm_entitymembertree"), shown.toString());
        DynamicObject saved = Store.find("epm_entitymembertree", new QFilter("number", "=", "E03"), null, -1).get(0);
        // Only the day is compared, so the time of day of the date does not matter.
        String begin = new java.text.SimpleDateFormat("yyyy-MM-dd").format(saved.getDynamicObjectCollection("namechangerds").get(0).getDate("nameeffdate"));
        assertEquals("2026-01-01", begin);
        // The name and business rows take effect on the same date.
        assertEquals(saved.getDynamicObjectCollection("namechangerds").get(0).getDate("nameeffdate"),
                saved.getDynamicObjectCollection("bizchangerds").get(0).getDate("bizeffdate"));
    }

    /** Quarters added to a month-detailed Period: each takes its three months under it (long numbers and levels below it reworked). */
    @Test
    void quartersAreAddedOverTheirMonths() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(PeriodAddContainsPlugin.class.getName(),
                "epm_periodaddcontains", "eb", "model=1L", "dimensionId=14L", "periodDetailed=month", "periodStatus=[\"quarter\",\"halfyear\"]",
                "init:quarter=true", "init:halfyear=true", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/periods.txt",
                "item:btn_save", "change:quarter=true", "item:btn_save", "confirm:Yes");
        assertTrue(shown.contains("[tip] 请选择要添加的数据。"), shown.toString());
        // The page returns only the periods it added, as a JSON list.
        assertEquals("[return data] [\"quarter\"]", shown.get(shown.size() - 2), shown.toString());
        DynamicObject q2 = Store.find("epm_periodmembertree", new QFilter("number", "=", "M_Q2"), null, -1).get(0);
        assertEquals(402L, q2.getLong("parent"));
        DynamicObject may = Store.byId("epm_periodmembertree", 4105L);
        // May (4105) moves from under the year to under Q2; its long number gains M_Q2 and its
        // level goes to 4.
        assertEquals(q2.getPkValue(), may.getLong("parent"));
        assertEquals("Period!M_YearTotal!M_Q2!M_M05", may.getString("longnumber"));
        assertEquals(4, may.getInt("level"));
        // The model records that it now includes quarters.
        assertEquals("1", Store.byId("epm_model", 1L).getString("mincludeqrt"));
    }

    /** The only adjustment-split member of its parent, renamed in number and saved, is not counted against itself. */
    @Test
    void anAdjustmentSplitMemberKeepsItsUseWhenItsNumberChanges() throws Exception {
        Store.clear();
        // The member's own use as the only adjustment split of its parent must not be counted as a
        // second one when its number changes.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(AuditTrailMemberEdit.class.getName(),
                "epm_audittrialmembertree", "bgmd", "model=1L", "dimensionId=14L", "pkId=783L", "status=EDIT",
                "data:src/test/resources/runner/data/model.txt", "data:src/test/resources/runner/platform/managers.txt",
                "data:src/test/resources/runner/control/audittrail.txt", "change:number=ADJ2", "op:save");
        assertTrue(shown.contains("[saved] epm_audittrialmembertree 783"), shown.toString());
        assertEquals("ADJ2", Store.byId("epm_audittrialmembertree", 783L).getString("number"));
    }

    /** A currency metric's conversion is reset when its number type is set, and the one then chosen stays when its description is edited. */
    @Test
    void aMetricKeepsItsChosenConversionWhenItsDescriptionIsEdited() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(AccountMemberEdit.class.getName(),
                "epm_accountmembertree", "eb", "model=1L", "dimensionId=12L", "parentId=201L", "id=0L", "data:src/test/resources/runner/platform/model.txt",
                "change:number=A02", "change:name=ml:Costs", "change:databytime0=0", "change:numtype0=1", "change:change0=2", "change:mdescription0=x", "op:save");
        assertTrue(shown.contains("[value] change0 = 1"), shown.toString());
        DynamicObject saved = Store.find("epm_accountmembertree", new QFilter("number", "=", "A02"), null, 0).get(0);
        assertEquals("2", saved.getDynamicObjectCollection("entryentity").get(0).getString("change"));
    }
}
