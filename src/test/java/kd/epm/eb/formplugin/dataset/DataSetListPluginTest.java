package kd.epm.eb.formplugin.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The dataset page needs a model before it shows anything. */
class DataSetListPluginTest {

    /**
     * Each test clears Store first because the stored objects outlive a single run and would
     * otherwise carry into the next test.
     */
    @Test
    void asksForAModel() throws Exception {
        Store.clear();
        // Without "model=" the list stays hidden and the page asks for a model with a tip.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataSetListPlugin.class.getName(), "eb_dataset", "eb");
        assertTrue(shown.contains("[visible] false: billlistap"), shown.toString());
        assertTrue(shown.contains("[tip] 请先选择体系"), shown.toString());
    }

    /** The dataset page with a model: the catalog tree is built, the root shows all data sets, a catalog its own, a data set its accounts under their parent. */
    @Test
    void buildsTheCatalogTree() throws Exception {
        Store.clear();
        // The events run in order: "btnadd" comes before any catalog is chosen, so it is refused.
        // "tree:52" then selects a catalog and "tree:71" a data set, under which "btnaddcatalog"
        // is refused.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataSetListPlugin.class.getName(), "eb_dataset", "eb",
                "model=1L", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/dataset.txt",
                "data:src/test/resources/runner/platform/accounts.txt", "click:btnadd", "tree:52", "tree:71", "click:btnaddcatalog");
        // Row 1 rather than row 0 is checked, so the account 205 is the first row listed under its
        // parent 201.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[grid row] treeentryentity[1] {id=205, pid=201, number=A05,")), shown.toString());
        // The model filter is checked as "model = 1" although it was passed as "model=1L".
        assertTrue(shown.contains("[control data] billlistap filter model = 1"), shown.toString());
        assertTrue(shown.contains("[tip] 请选择数据集分类。"), shown.toString());
        // Choosing catalog 52 narrows the list to that catalog's data sets.
        assertTrue(shown.contains("[control data] billlistap filter catalog in [52]"), shown.toString());
        assertTrue(shown.contains("[tip] 数据集下不可新增分类。"), shown.toString());
    }

    /** A new data set: a number taken in the model or starting with a digit is refused, a free one is saved in the catalog. */
    @Test
    void aNewDataSetIsSavedWithAFreeNumber() throws Exception {
        Store.clear();
        // The same number field is changed three times with a save after each. DS01 is already
        // taken in the model by dataset.txt, and 9DS starts with a digit, so only DS09 is stored.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataSetEditPlugin.class.getName(), "eb_dataset", "eb",
                "model=1", "catalog=52", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/dataset.txt",
                "change:number=DS01", "change:name=ml:Plan", "op:save", "change:number=9DS", "op:save", "change:number=DS09", "op:save");
        assertTrue(shown.contains("[error] 同一体系下已存在相同编码的数据集。"), shown.toString());
        assertTrue(shown.contains("[tip] 编码仅允许包含半角数字、半角字母，不允许以数字开头。"), shown.toString());
        // The saved data set lands in the catalog passed as "catalog=52", not one picked on the
        // page.
        assertEquals(52L, Store.find("eb_dataset", new QFilter("number", "=", "DS09"), null, -1).get(0).getDynamicObject("catalog").getLong("id"));
    }

    /** The batch update lists the accounts of the first data set and saves only the edited ones. */
    @Test
    void theBatchUpdateSavesTheEditedAccounts() throws Exception {
        Store.clear();
        // Row 1 (account 205) gets a new description and row 2 (account 206) a new account type.
        // "str:" keeps both values as strings.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(AccountMemberBatchUpdatePlugin.class.getName(),
                "eb_accountbatchupdate", "eb", "model=1L", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/dataset.txt",
                "data:src/test/resources/runner/platform/accounts.txt", "change:treeentryentity[1].description=str:Shops",
                "change:treeentryentity[2].accounttype=str:3", "item:baritemsave");
        assertTrue(shown.contains("[success] 保存成功"), shown.toString());
        assertEquals("Shops", Store.byId("epm_accountmembertree", 205L).getString("description"));
        assertEquals("3", Store.byId("epm_accountmembertree", 206L).getString("accounttype"));
        // Account 205's type stays "1": only the field that was edited is written back.
        assertEquals("1", Store.byId("epm_accountmembertree", 205L).getString("accounttype"));
    }

    /** An account of a data set is deleted from the list's toolbar (an account has no view); the root is refused. */
    @Test
    void anAccountIsDeleted() throws Exception {
        Store.clear();
        // Row 0 is the root of the data set's accounts, so deleting it is refused without a
        // confirmation. Row 1 (account 205) is deleted only after the "confirm:Yes" answer.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataSetListPlugin.class.getName(), "eb_dataset", "eb",
                "model=1L", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/dataset.txt",
                "data:src/test/resources/runner/platform/accounts.txt", "data:src/test/resources/runner/platform/managers.txt", "tree:71",
                "rows:treeentryentity=0", "item:baritemdel", "rows:treeentryentity=1", "item:baritemdel", "confirm:Yes");
        assertTrue(shown.contains("[tip] 不允许删除维度成员的根节点。"), shown.toString());
        assertTrue(shown.contains("[success] 删除成功。"), shown.toString());
        assertEquals(null, Store.byId("epm_accountmembertree", 205L));
        // Account 206 is still stored, so only the selected row was removed.
        assertTrue(Store.byId("epm_accountmembertree", 206L) != null);
    }

    /** The account import page opened from a data set offers its template (the model's Account properties as columns: none here). */
    @Test
    void theAccountImportOffersItsTemplate() throws Exception {
        Store.clear();
        // "child:" hands the following events to the opened import page, and "back:" returns to
        // the list.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataSetListPlugin.class.getName(), "eb_dataset", "eb",
                "model=1L", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/dataset.txt",
                "data:src/test/resources/runner/platform/accounts.txt", "data:src/test/resources/runner/platform/managers.txt", "tree:71", "rows:treeentryentity=0",
                "item:barimportcc", "child:kd.epm.eb.formplugin.importplugin.AccountMemberImport", "click:btndownload", "back:");
        // The import page is opened with the selected data set (71) as a parameter.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] FormShowParameter{formId=epm_import,") && l.contains("dataset=71")), shown.toString());
        // The download is the last thing the run shows, because "back:" adds nothing after it.
        assertTrue(shown.get(shown.size() - 1).startsWith("[client action] download http://localhost/tempfile/download.do?"), shown.toString());
    }
}
