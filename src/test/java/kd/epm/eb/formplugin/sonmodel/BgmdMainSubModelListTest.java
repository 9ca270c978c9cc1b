/*
 * Drives the main/sub model list, the dimension-control page and the sub-model scheme page through
 * HostRunner, then reads the in-memory Store to check what they wrote. Each run loads fixture
 * files given as "data:" arguments and replays events such as "item:", "change:", "rows:",
 * "confirm:" and "closed:" in order. State left by earlier events, like a selected row or a failed
 * first save, shapes what later events do. The returned lines are checked for tips, exceptions,
 * shown forms and closes. Store lookups then check the records made by saving, creating, syncing
 * and deleting.
 */
package kd.epm.eb.formplugin.sonmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Sub models of a selected main model, and their control policy. */
class BgmdMainSubModelListTest {

    /**
     * Prefix for fixture arguments: D + "model.txt" becomes a "data:" argument naming a file under
     * the platform fixture folder.
     */
    private static final String D = "data:src/test/resources/runner/platform/";

    /**
     * Clears the Store before every run, so records from an earlier test or an earlier run in the
     * same test never reach the next one.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void newSubModelOpensForTheSelectedModel() throws Exception { // app eb: the list shows the models of its app, model 1 is an eb model
        // The first tblnewsub click comes before any row is selected and only yields a tip.
        // Selecting row 0 and clicking again opens the sub-model page for that row's model.
        List<String> shown = run(BgmdMainSubModelList.class.getName(), "bgmd_mainsubmodel_list", "eb", D + "model.txt", D + "managers.txt",
                D + "mainsub.txt", "item:tblnewsub", "rows:treeentryentity=0", "item:tblnewsub");
        assertTrue(shown.contains("[tip] 请选择一条执行数据。"), shown.toString());
        // The last line must be the shown eb_mainsubmodel form whose custom parameters carry
        // isSave=true and modelId=1, the model of row 0.
        assertTrue(shown.get(shown.size() - 1).startsWith("[show form] ") && shown.get(shown.size() - 1).contains("formId=eb_mainsubmodel")
                && shown.get(shown.size() - 1).endsWith("customParams={isSave=true, modelId=1}"), shown.toString());
    }

    @Test
    void controlPolicyIsSavedForTheSubModel() throws Exception {
        // The first btnok is sent after choosing part_dim but before any controltype, so it raises
        // the required-field exception. After controltype is set, the second btnok saves the
        // policy and closes the page.
        List<String> shown = run(BgmdMainSubDimControlPlugin.class.getName(), "eb_mainsub_dimcontrol", "bgmd", "subModelId=3L", "subModelNumber=S01",
                D + "model.txt", D + "managers.txt", D + "mainsub.txt", "change:controldim=true", "change:controlrange=str:part_dim", "click:btnok",
                "change:controltype=str:,Entity,Account,", "click:btnok");
        assertTrue(shown.contains("[exception] click: 请填写必填项。"), shown.toString());
        assertEquals("[close] eb_mainsub_dimcontrol", shown.get(shown.size() - 1), shown.toString());
        // After saving from the page opened for S01, the policy is read back from scheme record
        // 51.
        DynamicObject saved = Store.byId("eb_mainsubmodel_base", 51L);
        assertTrue(saved.getBoolean("controldim"), saved.toString());
        assertEquals("part_dim", saved.getString("controlrange"));
        assertEquals(",Entity,Account,", saved.getString("controltype"));
        // the other scheme's saved policy is shown when its page opens
        shown = run(BgmdMainSubDimControlPlugin.class.getName(), "eb_mainsub_dimcontrol", "bgmd", "subModelId=3L", "subModelNumber=S02",
                D + "model.txt", D + "managers.txt", D + "mainsub.txt");
        assertTrue(shown.contains("[value] controltype = ,Entity,"), shown.toString());
        // The loaded controltype must not be disabled when the page opens.
        assertFalse(shown.contains("[enable] false: controltype"), shown.toString());
    }

    /** The sub-model scheme being created is kept (stashed) with its control policy; without an administrator it is refused. */
    @Test
    void newSubModelSchemeIsStashedWithItsControlPolicy() throws Exception {
        // The first btn_save comes before admin is set and must fail. The second, after admin and
        // the control policy are set, must succeed.
        List<String> shown = run(MainSubModel.class.getName(), "eb_mainsubmodel", "bgmd", "isSave=true", "modelId=1", D + "model.txt", D + "managers.txt",
                D + "datasource.txt", D + "mainsub.txt", "change:number=S03", "change:name=str:Sub3", "item:btn_save", "change:admin=@bos_user:1",
                "change:controldim=true", "change:controlrange=str:part_dim", "change:controltype=str:,Account,", "item:btn_save");
        // Accepts either form of the required-field failure: a thrown KDBizException reported as
        // failed, or a handled exception.
        assertTrue(shown.contains("[failed] itemClick: kd.bos.exception.KDBizException: 请填写必填项。") || shown.contains("[exception] itemClick: 请填写必填项。"),
                shown.toString());
        assertTrue(shown.contains("[success] 保存成功。"), shown.toString());
        // Finds the new scheme by number S03. Its mainmodel comes from the modelId=1 page
        // parameter.
        DynamicObject saved = Store.find("eb_mainsubmodel_base", new kd.bos.orm.query.QFilter("number", "=", "S03"), null, 0).get(0);
        assertEquals(1L, saved.getLong("mainmodel"));
        assertTrue(saved.getBoolean("controldim"));
        assertEquals(",Account,", saved.getString("controltype"));
        assertEquals("1", saved.getString("page"));
    }

    /** The sub-model is created from the whole main model (model transport): its model record under M01 and a copy of each dimension,
     *  member and view, pointing at the copies; its administrator (user 2) is not the creating user, whose permissions on it are removed. */
    @Test
    void subModelIsCreatedWithTheMainModelsDimensions() throws Exception {
        // foundway "1" with btn_edit and a Yes confirmation creates the sub-model from the whole
        // main model. The administrator is user 2 from users.txt.
        List<String> shown = run(MainSubModel.class.getName(), "eb_mainsubmodel", "bgmd", "isSave=true", "modelId=1", D + "model.txt", D + "managers.txt",
                D + "datasource.txt", D + "mainsub.txt", D + "users.txt", "change:number=S03", "change:name=str:Sub3", "change:admin=@bos_user:2",
                "change:foundway=str:1", "item:btn_edit", "confirm:Yes");
        assertEquals("[confirm] 创建成功。", shown.get(shown.size() - 1), shown.toString());
        DynamicObject sub = Store.find("epm_model", new kd.bos.orm.query.QFilter("number", "=", "S03"), null, 0).get(0);
        assertEquals("M01", sub.getString("parentnumber"));
        assertEquals(2, sub.getInt("level"));
        assertEquals("4", sub.getString("reporttype"));
        // Dimensions are sorted by dseq, so the expected order Entity, Account, Product also fixes
        // dims.get(0) as Entity and dims.get(2) as Product.
        List<DynamicObject> dims = Store.find("epm_dimension", new kd.bos.orm.query.QFilter("model", "=", sub.getPkValue()), "dseq", 0);
        assertEquals(List.of("Entity", "Account", "Product"), dims.stream().map(d -> d.getString("number")).collect(java.util.stream.Collectors.toList()));
        // the members come along, each under its copied dimension and parent; the views and their members point at the copied Product
        DynamicObject e01 = Store.find("epm_entitymembertree", new kd.bos.orm.query.QFilter("number", "=", "E01").and("model", "=", sub.getPkValue()), null, 0).get(0);
        // E01 must point at S03's copy of Entity, not the main model's Entity. Its parent record
        // must also belong to S03, which shows that parent ids were moved to the copies.
        assertEquals(dims.get(0).getPkValue(), e01.getLong("dimension"), e01.toString());
        assertEquals("Entity", Store.byId("epm_entitymembertree", e01.getLong("parent")).getString("number"));
        assertEquals(sub.getPkValue(), Store.byId("epm_entitymembertree", e01.getLong("parent")).getLong("model"));
        assertEquals(2, Store.find("epm_accountmembertree", new kd.bos.orm.query.QFilter("model", "=", sub.getPkValue()), null, 0).size());
        // Views are sorted by number. views.get(0) is checked against the copied Product, and
        // views.get(1) is the view that holds P01.
        List<DynamicObject> views = Store.find("eb_dimensionview", new kd.bos.orm.query.QFilter("model", "=", sub.getPkValue()), "number", 0);
        assertEquals(2, views.size(), views.toString());
        assertEquals(dims.get(2).getPkValue(), views.get(0).getLong("dimension"), views.toString());
        DynamicObject p01 = Store.find("eb_viewmember", new kd.bos.orm.query.QFilter("number", "=", "P01").and("model", "=", sub.getPkValue()), null, 0).get(0);
        assertEquals(views.get(1).getPkValue(), p01.getLong("view"), p01.toString());
        // The view member's memberid must resolve to a user-defined member copied into S03, not
        // the main model's P01.
        assertEquals("P01", Store.byId("epm_userdefinedmembertree", p01.getLong("memberid")).getString("number"));
        assertEquals(sub.getPkValue(), Store.byId("epm_userdefinedmembertree", p01.getLong("memberid")).getLong("model"));

        // then synced: a product the main model gets after (P02, also in its view V02) comes to S03, on the same data source, and an
        // entity E03 under E01 comes under S03's copy of E01
        String p02 = "|model=1|dimension=13|number=P02|longnumber=Product!P02|level=int:2|isleaf=true|enable=1|membersource=str:0|createdate=";
        // Each line is "entity|key=value|…": P02 (id 303 under 301), its view member 4203 in view
        // 42 pointing at 303, and E03 (id 103 under 102).
        for (String line : new String[] {"epm_userdefinedmembertree|id=303|parent=301" + p02, "eb_viewmember|id=4203|memberid=303|view=42|parent=4201" + p02,
                "epm_entitymembertree|id=103|parent=102|model=1|dimension=11|number=E03|longnumber=Entity!E01!E03|level=int:3|isleaf=true|enable=1|membersource=str:0|createdate="}) {
            String[] fields = line.split("\\|");
            DynamicObject member = Store.newObject(fields[0]);
            for (int i = 1; i < fields.length; i++) {
                // Splits at the first '=' only and lets Store.parseValue turn typed text such as
                // "int:2" into a value.
                member.set(fields[i].substring(0, fields[i].indexOf('=')), Store.parseValue(fields[i].substring(fields[i].indexOf('=') + 1)));
            }
            // Overrides the empty createdate left by the field loop with the current time.
            member.set("createdate", new java.util.Date());
            Store.save(member);
        }
        // The HostRunner is called directly, not through run(), so the Store keeps S03 and the
        // members just added. The closed:subModelSync event hands the list the sync dialog's
        // result, with only syncAdd set.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmdMainSubModelList.class.getName(), "bgmd_mainsubmodel_list",
                "bgmd", "closed:subModelSync={mainModelId=1L,subModelNumber=S03,type=add,syncAdd=true}");
        assertEquals("[success] 子体系同步成功。", shown.get(shown.size() - 1), shown.toString());
        DynamicObject subP02 = Store.find("epm_userdefinedmembertree", new kd.bos.orm.query.QFilter("number", "=", "P02").and("model", "=", sub.getPkValue()), null, 0).get(0);
        DynamicObject viewP02 = Store.find("eb_viewmember", new kd.bos.orm.query.QFilter("number", "=", "P02").and("model", "=", sub.getPkValue()), null, 0).get(0);
        // The synced view member must point at S03's copy of P02 and sit in S03's copy of the
        // second view.
        assertEquals(subP02.getPkValue(), viewP02.getLong("memberid"), viewP02.toString());
        assertEquals(views.get(1).getPkValue(), viewP02.getLong("view"), viewP02.toString());
        DynamicObject e03 = Store.find("epm_entitymembertree", new kd.bos.orm.query.QFilter("number", "=", "E03").and("model", "=", sub.getPkValue()), null, 0).get(0);
        // E03 is placed under S03's E01, not the main model's 102, and keeps longnumber
        // "Entity!E01!E03" at level 3.
        assertEquals(e01.getPkValue(), e03.getLong("parent"), e03.toString());
        assertEquals("Entity!E01!E03 3", e03.getString("longnumber") + " " + e03.getInt("level"));
    }

    /** A sub-model made from chosen business models: its scheme keeps them as entry rows; the new model under M01 gets the dimensions and a copy of them. */
    @Test
    void subModelIsCreatedFromTheChosenBusinessModels() throws Exception {
        // foundway "2" creates the sub-model from the business model chosen in bizmodel,
        // 4200000001 from subbizmodel.txt.
        List<String> shown = run(MainSubModel.class.getName(), "eb_mainsubmodel", "bgmd", "isSave=true", "modelId=1", D + "model.txt", D + "managers.txt",
                D + "datasource.txt", D + "mainsub.txt", D + "subbizmodel.txt", "change:number=S03", "change:name=str:Sub3", "change:admin=@bos_user:1",
                "change:foundway=str:2", "change:bizmodel=[@eb_businessmodel:4200000001]", "item:btn_edit", "confirm:Yes");
        assertEquals("[confirm] 创建成功。", shown.get(shown.size() - 1), shown.toString());
        DynamicObject scheme = Store.find("eb_mainsubmodel_base", new kd.bos.orm.query.QFilter("number", "=", "S03"), null, 0).get(0);
        // Each entry row is read as "reletype:reledataid", so exactly one row naming the chosen
        // business model is expected.
        assertEquals(List.of("eb_businessmodel:4200000001"), scheme.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("reletype") + ":" + r.getLong("reledataid")).collect(java.util.stream.Collectors.toList()));
        DynamicObject sub = Store.find("epm_model", new kd.bos.orm.query.QFilter("number", "=", "S03"), null, 0).get(0);
        assertEquals("M01", sub.getString("parentnumber"));
        assertEquals(List.of("Entity", "Account", "Product"), Store.find("epm_dimension", new kd.bos.orm.query.QFilter("model", "=", sub.getPkValue()), "dseq", 0)
                .stream().map(d -> d.getString("number")).collect(java.util.stream.Collectors.toList()));
        // The copy of the chosen business model is found under the new model as BM03.
        assertEquals(List.of("BM03"), Store.find("eb_businessmodel", new kd.bos.orm.query.QFilter("model", "=", sub.getPkValue()), null, 0)
                .stream().map(b -> b.getString("number")).collect(java.util.stream.Collectors.toList()));
    }

    /** A sub-model is synced from its main model by the background task the list dispatches: what the main model holds and the
     *  sub-model lacks is added to it; a sub-model on another data source is refused with the service's message. */
    @Test
    void subModelIsSyncedFromItsMainModel() throws Exception {
        // A sync result for S01 with every sync option set to true.
        String sync = "closed:subModelSync={mainModelId=1L,subModelNumber=S01,type=add,syncBizRule=true,syncExamine=true,syncTemplate=true,"
                + "syncAdd=true,syncDelete=true,syncModify=true}";
        List<String> shown = run(BgmdMainSubModelList.class.getName(), "bgmd_mainsubmodel_list", "bgmd", D + "model.txt", D + "managers.txt",
                D + "mainsub.txt", sync);
        assertEquals("[success] 子体系同步成功。", shown.get(shown.size() - 1), shown.toString());
        // Model 3 is the fixture's sub-model numbered S01, which the sync fills in.
        DynamicObject sub = Store.byId("epm_model", 3L);
        assertEquals("S01", sub.getString("number"), sub.toString());
        List<DynamicObject> dims = Store.find("epm_dimension", new kd.bos.orm.query.QFilter("model", "=", 3L), "dseq", 0);
        assertEquals(List.of("Entity", "Account", "Product"), dims.stream().map(d -> d.getString("number")).collect(java.util.stream.Collectors.toList()));
        DynamicObject e01 = Store.find("epm_entitymembertree", new kd.bos.orm.query.QFilter("number", "=", "E01").and("model", "=", 3L), null, 0).get(0);
        assertEquals(dims.get(0).getPkValue(), e01.getLong("dimension"), e01.toString());
        assertEquals("Entity!E01", e01.getString("longnumber"), e01.toString());
        // Members are sorted by number, so "P01" comes before "Product".
        assertEquals(List.of("P01", "Product"), Store.find("epm_userdefinedmembertree", new kd.bos.orm.query.QFilter("model", "=", 3L), "number", 0)
                .stream().map(m -> m.getString("number")).collect(java.util.stream.Collectors.toList()));
        // The sync must have stamped syncdate: the date is after the epoch and does not fall on
        // the one day this check excludes.
        assertTrue(sub.getDate("syncdate").after(new java.util.Date(0)) && !"2026-02-01".equals(new java.text.SimpleDateFormat("yyyy-MM-dd")
                .format(sub.getDate("syncdate"))), sub.toString());

        // The Store is cleared first, then a temporary file gives model 3 datasource 602. That
        // file is loaded after the fixtures for this run.
        Store.clear();
        java.nio.file.Path other = java.nio.file.Files.createTempFile("sub", ".txt");
        java.nio.file.Files.writeString(other, "epm_model|id=3|number=S01|shownumber=S01|parentnumber=M01|level=2|datasource=602\n");
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmdMainSubModelList.class.getName(), "bgmd_mainsubmodel_list",
                "bgmd", D + "model.txt", D + "managers.txt", D + "mainsub.txt", "data:" + other, sync);
        // With the data sources differing, the last line is the service's refusal for S01.
        assertEquals("[error] 子体系“S01”同步失败：主子体系数据源不一致，不允许同步。。", shown.get(shown.size() - 1), shown.toString());
        // The refused sync must write no dimensions for model 3.
        assertTrue(Store.find("epm_dimension", new kd.bos.orm.query.QFilter("model", "=", 3L), null, 0).isEmpty());
    }

    /** A sub-model without a last sync date (never synced) takes the main model's members on its first sync. */
    @Test
    void subModelNeverSyncedIsSyncedFromItsMainModel() throws Exception {
        // The sub-model record has no syncdate but has datasource 601, the value that lets the
        // sync go through.
        java.nio.file.Path never = java.nio.file.Files.createTempFile("sub", ".txt");
        java.nio.file.Files.writeString(never, "epm_model|id=3|number=S01|shownumber=S01|parentnumber=M01|level=2|datasource=601\n");
        List<String> shown = run(BgmdMainSubModelList.class.getName(), "bgmd_mainsubmodel_list", "bgmd", D + "model.txt", D + "managers.txt",
                D + "mainsub.txt", "data:" + never, "closed:subModelSync={mainModelId=1L,subModelNumber=S01,type=add,syncAdd=true}");
        assertEquals("[success] 子体系同步成功。", shown.get(shown.size() - 1), shown.toString());
        assertEquals(List.of("Entity", "Account", "Product"), Store.find("epm_dimension", new kd.bos.orm.query.QFilter("model", "=", 3L), "dseq", 0)
                .stream().map(d -> d.getString("number")).collect(java.util.stream.Collectors.toList()));
    }

    /** A main model with a sub-model not selected is kept; the sub-model itself is deleted with its scheme. */
    @Test
    void subModelIsDeletedButNotItsMainModel() throws Exception {
        // Row 0 is expanded, selected and deleted, which is refused because it holds a sub-model.
        // Row 1, the sub-model, is then selected and deleted with a Yes confirmation.
        List<String> shown = run(BgmdMainSubModelList.class.getName(), "bgmd_mainsubmodel_list", "eb", D + "model.txt", D + "managers.txt",
                D + "mainsub.txt", D + "submanager.txt", "expand:treeentryentity=0", "rows:treeentryentity=0", "item:tbldel",
                "rows:treeentryentity=1", "item:tbldel", "confirm:Yes");
        assertTrue(shown.contains("[exception] itemClick: 当前体系存在子体系，不允许删除。"), shown.toString());
        assertTrue(shown.contains("[success] 删除成功。"), shown.toString());
        // Model 3 is gone while model 1 remains.
        assertEquals(null, Store.byId("epm_model", 3L));
        assertTrue(Store.byId("epm_model", 1L) != null);
    }
}
