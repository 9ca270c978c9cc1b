/*
 * These tests check who may name a model's managers and how those manager rows are edited,
 * transferred and saved. They drive the permission plugins through HostRunner scripts and check
 * the printed lines and the records Store holds afterward. The forms exercised are the distribute
 * form, model 1's permission record 71, the permission list and the role page's function tree.
 * Whether the current user counts as a manager depends on loading managers.txt, and each test
 * clears Store before running.
 */
package kd.epm.eb.formplugin.model.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Model permissions: only a manager of a model (its epm_modelperm records) may name its managers; anyone else's save is cancelled. */
class ModelDistributeEditPluginTest {

    @Test
    void aNonManagerCannotSaveTheManagers() throws Exception {
        Store.clear();
        // With managers.txt not loaded, the current user manages no model. Transfer with no user
        // picked gives a tip, and the later save on model 1 is cancelled by the manager check.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ModelDistributeEditPlugin.class.getName(),
                "eb_modeldistribute", "eb", "data:src/test/resources/runner/platform/model.txt", "item:transfer", "change:model=@epm_model:1", "op:save");
        assertTrue(shown.contains("[tip] 请选择用户"), shown.toString());
        assertTrue(shown.contains("[tip] 当前用户非Budget 2026体系的管理员，不允许指定该体系的管理员。"), shown.toString());
        // The cancellation, not a tip, is what stops the record being stored.
        assertTrue(shown.contains("[operation cancelled] save"), shown.toString());
    }

    @Test
    void aManagerSavesTheManagers() throws Exception {
        Store.clear();
        // This is the same save with managers.txt loaded, and it passes the check.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ModelDistributeEditPlugin.class.getName(),
                "eb_modeldistribute", "eb", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/managers.txt",
                "change:model=@epm_model:1", "op:save");
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[saved] eb_modeldistribute")), shown.toString());
        // The completion message is handed back to the caller as return data.
        assertTrue(shown.contains("[return data] 分配完成。"), shown.toString());
    }

    /** The model's managers (its epm_modelperm record) get the users picked; the creator's row can't be deleted. */
    @Test
    void pickedUsersBecomeManagersOfTheModel() throws Exception {
        Store.clear();
        // adduser opens the user picker, and closing it appends users 2 and 3 after the creator's
        // row 0. Deleting row 0 is refused. Deleting row 2 then removes user 3 before the save.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ModelDistributeEditPlugin.class.getName(),
                "epm_modelperm", "eb", "pkId=71L", "modelId=1", "modelName=Budget 2026", "data:src/test/resources/runner/platform/model.txt",
                "data:src/test/resources/runner/platform/managers.txt", "data:src/test/resources/runner/platform/users.txt", "item:adduser",
                "closed:baseuser=rows:2,3", "rows:modelpermentry=0", "item:delentry", "rows:modelpermentry=2", "item:delentry", "op:save");
        // Picking users opens the platform's list picker bos_listf7.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] FormShowParameter{formId=bos_listf7")), shown.toString());
        assertTrue(shown.contains("[tip] 用户是体系创建人，无法删除。"), shown.toString());
        assertTrue(shown.contains("[saved] epm_modelperm 71"), shown.toString());
        kd.bos.dataentity.entity.DynamicObjectCollection rows = Store.byId("epm_modelperm", 71L).getDynamicObjectCollection("modelpermentry");
        // The two remaining rows are the creator's and user 2's.
        assertEquals(2, rows.size(), rows.toString());
        // Row 1 is the first picked user, because row 0 stays the creator.
        assertEquals(2L, rows.get(1).getDynamicObject("eusers").getPkValue());
        // Permission is read back from the saved record: user 2 has root permission on model 1,
        // and the deleted user 3 has none.
        assertTrue(kd.epm.eb.model.permission.MemberPermHelper.ifUserHasRootPermByModel(2L, 1L));
        assertFalse(kd.epm.eb.model.permission.MemberPermHelper.ifUserHasRootPermByModel(3L, 1L));
    }

    /** The creator hands the model over to a manager picked in the transfer dialog: the saved record's creator is that user. */
    @Test
    void theCreatorTransfersTheModelToAManager() throws Exception {
        Store.clear();
        // closed:baseuser adds user 2 as a row without clicking adduser. With row 0 selected,
        // transfer's dialog is answered with user 2 through closed:transfer.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ModelDistributeEditPlugin.class.getName(),
                "epm_modelperm", "eb", "pkId=71L", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/managers.txt",
                "data:src/test/resources/runner/platform/users.txt", "closed:baseuser=rows:2", "rows:modelpermentry=0", "item:transfer",
                "closed:transfer=2L", "op:save");
        assertTrue(shown.contains("[saved] epm_modelperm 71"), shown.toString());
        // The creator changes only on the saved record, after op:save.
        assertEquals(2L, Store.byId("epm_modelperm", 71L).getDynamicObject("creator").getPkValue());
    }

    /** Opened from the model list (modelId the model's id), the transfer dialog updates the record's rows and hands the picked user back. */
    @Test
    void theTransferDialogOpenedFromTheModelListHandsTheModelOver() throws Exception {
        Store.clear();
        // Here the dialog runs under its own plugin as a child. Target user 2 is set, sure asks to
        // confirm, Yes hands the model over, and back returns to the parent before the save.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ModelDistributeEditPlugin.class.getName(),
                "epm_modelperm", "eb", "pkId=71L", "modelId=1", "modelName=Budget2026", "data:src/test/resources/runner/platform/model.txt",
                "data:src/test/resources/runner/platform/managers.txt", "data:src/test/resources/runner/host/users.txt", "closed:baseuser=rows:2",
                "rows:modelpermentry=0", "item:transfer", "child:" + CreaterTransUserSelectPlugin.class.getName(), "change:taruser=@bos_user:2",
                "click:sure", "confirm:Yes", "back:", "op:save");
        // Closing the dialog is part of handing the picked user back.
        assertTrue(shown.contains("[close] epm_transferselect"), shown.toString());
        assertTrue(shown.contains("[saved] epm_modelperm 71"), shown.toString());
        kd.bos.dataentity.entity.DynamicObject saved = Store.byId("epm_modelperm", 71L);
        assertEquals(2L, saved.getDynamicObject("creator").getPkValue());
        // Rows are read by position: row 0 is the record's first row and row 1 is user 2's added
        // row, each checked for its own manage type.
        assertEquals("2", saved.getDynamicObjectCollection("modelpermentry").get(0).getString("managetype"));
        assertEquals("1", saved.getDynamicObjectCollection("modelpermentry").get(1).getString("managetype"));
    }

    /** Deleting models 2 and 1 from the permission list is refused: model 1 (second in the list) has a sub-model. */
    @Test
    void aModelWithSubModelsIsNotDeletedWithAnother() throws Exception {
        Store.clear();
        String d = "data:src/test/resources/runner/platform/";
        // select:72,71 picks the two permission records in that order, and mainsub.txt gives model
        // 1 a sub-model.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ModelDistributeListPlugin.class.getName(),
                "epm_modelpermlist", "bgmd", d + "model.txt", d + "bgmdpick.txt", d + "managers.txt", d + "mainsub.txt", "select:72,71",
                "item:tbldel", "confirm:Yes");
        // The refusal is thrown from confirmCallBack, after Yes was answered, so no delete runs.
        assertTrue(shown.contains("[exception] confirmCallBack: 当前体系存在子体系，不允许删除。"), shown.toString());
        // Neither model is deleted, not even model 2, which has no sub-model.
        assertFalse(shown.contains("[success] 删除成功"), shown.toString());
    }

    /** The role page's function tree: an app node opened lists the forms of the app that carry function permissions, its menu's first. */
    @Test
    void theRolePagesAppNodeListsTheAppsForms() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        // FormShowParam_appNum names apps eb and bgmd, and expanding node eb_id#app loads its
        // children.
        List<String> shown = runner.run(EpmRoleEditNewPlugin.class.getName(), "perm_role", "bgmd", "FormShowParam_appNum=eb,bgmd",
                "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/functree.txt", "expand:tree_allfunctionperm=eb_id#app");
        // Any failed line would mean the expand threw before the nodes were built.
        assertFalse(shown.stream().anyMatch(l -> l.startsWith("[failed]")), shown.toString());
        // The tree's nodes are not printed, so the page is fetched from the runner and its control
        // read directly.
        kd.bos.form.control.TreeView tree = (kd.bos.form.control.TreeView) kd.bos.runner.BehindTheLicence.page(runner, "perm_role").getControl("tree_allfunctionperm");
        // Each node id joins an entry id, a form id and the parent app node. Report query comes
        // first, as in the app's menu.
        assertEquals(List.of("ent02|eb_reportquery@eb_id#entity:Report query", "ent01|eb_budgetplan@eb_id#entity:Budget plan"),
                tree.getNodes().stream().map(n -> n.getId() + ":" + n.getText()).collect(java.util.stream.Collectors.toList()));
    }

    /** Adding nodes with the app node eb and its cloud checked (the cloud after the app): the app, the cloud and the root are unchecked. */
    @Test
    void addingNodesUnchecksTheEbAppWithItsCloudAndRoot() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        // The checked ids are the root, the eb app and its epm cloud, with the cloud after the
        // app.
        runner.run(EpmRoleEditNewPlugin.class.getName(), "perm_role", "bgmd", "FormShowParam_appNum=eb,bgmd", "data:src/test/resources/runner/platform/model.txt",
                "data:src/test/resources/runner/platform/functree.txt", "check:tree_allfunctionperm=root#FIRST,eb_id#app,epm#cloud", "click:btn_addnode");
        kd.bos.form.control.TreeView tree = (kd.bos.form.control.TreeView) kd.bos.runner.BehindTheLicence.page(runner, "perm_role").getControl("tree_allfunctionperm");
        // An empty list means all three nodes are unchecked after the add.
        assertEquals(List.of(), tree.getTreeState().getCheckedNodeIds());
    }

    /** User groups picked as model managers are added as group rows and saved (their members read from the groups). */
    @Test
    void userGroupsAreAddedAsManagers() throws Exception {
        Store.clear();
        // Picking groups 91 and 92 appends them after the record's existing row.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ModelDistributeEditPlugin.class.getName(),
                "epm_modelperm", "eb", "pkId=71L", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/managers.txt",
                "data:src/test/resources/runner/host/users.txt", "data:src/test/resources/runner/platform/usergroups.txt", "item:addusergroup",
                "closed:baseusergroup=rows:91,92", "op:save");
        // The printed changes show row 1 typed as a user group and row 2 holding group 92.
        assertTrue(shown.contains("[value] etype[1] = bos_usergroup") && shown.contains("[value] eusers[2] = 92"), shown.toString());
        assertTrue(shown.contains("[return data] 分配完成。"), shown.toString());
        // The saved record holds the existing row plus the two group rows.
        assertEquals(3, Store.byId("epm_modelperm", 71L).getDynamicObjectCollection("modelpermentry").size());
    }
}
