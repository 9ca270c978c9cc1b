package kd.epm.eb.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The apply-bill list filters on the first scheme group of the model's assigned schemes and their organisations; a bill opens from it with its rows, and is not saved while a row clashes with another bill's. */
class BgApplybillListPluginTest {

    @Test
    void listsTheBillsOfTheAssignedSchemesOrgs() throws Exception {
        Store.clear();
        // Row 49 is focused and its number link opens the bill in the child plugin; back: returns
        // to the list.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgApplybillListPlugin.class.getName(), "eb_bgapplybill", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/applybills/applylist.txt", "data:src/test/resources/runner/applybills/applyentry.txt",
                "data:src/test/resources/runner/applybills/collect.txt", "select:49", "link:billnumber", "child:" + BgApplyBillPluginNew.class.getName(),
                "page:tabap=tabentryentity1", "back:");
        // Only the first scheme group's orgs, 102 and 103, and the apply and collect bill types
        // are listed.
        assertTrue(shown.contains("[list filter] [model = 1, datatype = 503, year = 501, version = 502, org in [102, 103], billtype in [apply, collect]]"), shown.toString());
        // the bill-number link of the focused row (Branch's APB-002) opens that bill
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] BaseShowParameter{formId=eb_bgapplybill, pkId=49,") && l.contains("orgId=103, modelId=1, billnumber=APB-002")), shown.toString());
        // The last line is the bill page opening.
        assertTrue(shown.contains("[value] billnumber = APB-002") && shown.get(shown.size() - 1).equals("[opened] eb_bgapplybill")
                && shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
    }

    @Test
    void aBillOpenedFromTheListShowsItsRowsAndKeepsTheUnchangedOneOnSave() throws Exception {
        Store.clear();
        // Table rows outlive Store.clear(), so the bills' rows are deleted first.
        DB.execute(DBRoute.of("epm"), "delete from tk_eb_at01_main"); // what a bill saved in an earlier test
        String bill = "child:" + BgApplyBillPluginNew.class.getName();
        // Bill 48 is opened, row 1 is set to 45 and saved, then bill 48 is opened again from the
        // list.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgApplybillListPlugin.class.getName(), "eb_bgapplybill", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/applybills/applylist.txt", "data:src/test/resources/runner/applybills/applyentry.txt",
                "data:src/test/resources/runner/applybills/reopen.txt", "select:48", "link:billnumber", bill, "page:tabap=tabentryentity1", "basedata:h_acc=epm_accountmembertree",
                "default:entryentity1.busplandetail1=false", "default:entryentity1.subtotalstatus1=false", "change:entryentity1[1].h_amt=45", "op:save", "back:",
                "select:48", "link:billnumber", bill, "page:tabap=tabentryentity1", "back:");
        // APB-001 opens with its two saved rows; Cost changed to 45 and saved, it opens again with Revenue as it was
        assertTrue(shown.contains("[value] h_amt[0] = 100.0000000000") && shown.contains("[value] h_amt[1] = 40.0000000000") && shown.contains("[saved] eb_bgapplybill 48"), shown.toString());
        // The changed amount shows as entered (45); the untouched row keeps its stored ten
        // decimals.
        assertTrue(shown.contains("[grid row] entryentity1[0] {h_acc=202, h_amt=100.0000000000, busplandetail1=0, id=4801}")
                && shown.contains("[grid row] entryentity1[1] {h_acc=203, h_amt=45, busplandetail1=0, id=4802}"), shown.toString());
        // Row 4801's data type and modifier as loaded from reopen.txt; a rewrite would change
        // them.
        String untouched = DB.query(DBRoute.of("epm"), "select fdatatype, fmodifier from tk_eb_at01_main where fentryid = ?", new Object[] {4801L},
                rs -> rs.next() ? rs.getString(1) + "/" + rs.getObject(2) : null);
        assertEquals("1/null", untouched); // the unchanged row is not written again
    }

    @Test
    void aRowClashingWithAnotherBillsIsNotSavedUntilChanged() throws Exception {
        Store.clear();
        // Table rows outlive Store.clear(), so the bills' rows are deleted first.
        DB.execute(DBRoute.of("epm"), "delete from tk_eb_at01_main"); // what a bill saved in an earlier test
        // The first save clashes with clash.txt; the account is then changed to 204 and saved
        // again.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgApplybillListPlugin.class.getName(), "eb_bgapplybill", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/applybills/applylist.txt", "data:src/test/resources/runner/applybills/applyentry.txt",
                "data:src/test/resources/runner/applybills/collect.txt", "data:src/test/resources/runner/applybills/clash.txt", "select:48", "link:billnumber",
                "child:" + BgApplyBillPluginNew.class.getName(), "page:tabap=tabentryentity1", "basedata:h_acc=epm_accountmembertree",
                "default:entryentity1.busplandetail1=false", "default:entryentity1.subtotalstatus1=false", "op:save",
                "change:entryentity1[0].h_acc=@epm_accountmembertree:204", "op:save");
        // APB-001's Revenue row (row 1) is Branch's APB-002's too: the tip page names that bill and row, nothing saved
        int tip = shown.indexOf("[operation cancelled] save");
        // The tip page is shown right before the cancel line. Rowindex 1 is the Revenue row; 103
        // is Branch.
        assertTrue(tip > 0 && shown.get(tip - 1).startsWith("[show form] FormShowParameter{formId=eb_cleardatatip,")
                && shown.get(tip - 1).contains("conflictbillno=APB-002, rowindex=1, conflictentity=103") && !shown.subList(0, tip).contains("[saved] eb_bgapplybill 48"), shown.toString());
        // the row changed to Travel, the bill saves
        assertTrue(shown.indexOf("[saved] eb_bgapplybill 48") > tip, shown.toString());
    }
}
