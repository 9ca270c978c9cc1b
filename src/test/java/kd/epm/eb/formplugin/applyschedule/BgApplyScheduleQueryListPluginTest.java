package kd.epm.eb.formplugin.applyschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import kd.epm.eb.formplugin.applybill.BgCollectBillPlugin;
import org.junit.jupiter.api.Test;

/**
 * The apply progress query lists, for the chosen year, version and data type, each assigned scheme with its
 * organisations and their bills; a row without dealers can't be urged.
 */
class BgApplyScheduleQueryListPluginTest {

    @Test
    void listsTheSchemesOrgsAndBills() throws Exception {
        Store.clear();
        // btn_taskurge is clicked after the list is built, so the urge sees the listed rows.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                BgApplyScheduleQueryListPlugin.class.getName(), "eb_bgapplyschedule", "eb", "data:src/test/resources/runner/shared/model.txt",
                "data:src/test/resources/runner/applybills/applylist.txt", "change:year=501", "change:version=502", "change:datatype=503", "item:btn_taskurge");
        // Each scheme is a group node row, followed by its organisations' rows. Scheme 1 is row 0
        // with Head office as row 1, and Scheme 2 is row 2 with Branch as row 3.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[grid row] treeentryentity[0] {applyinfo=Scheme 1, id=40,") && l.contains("isgroupnode=true")), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[grid row] treeentryentity[1] {applyinfo=Head office,") && l.contains("applynumber=APB-001")), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[grid row] treeentryentity[2] {applyinfo=Scheme 2, id=42,")), shown.toString());
        // Branch has no bill under Scheme 2, so its row carries no applynumber.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[grid row] treeentryentity[3] {applyinfo=Branch,") && !l.contains("applynumber")), shown.toString());
        // The "no task to urge" tip must come after the click, not from the list's opening.
        assertTrue(shown.indexOf("[tip] 暂无待催办任务。") > shown.indexOf("[event] item:btn_taskurge"), shown.toString());
    }

    /**
     * A collect bill of All entities for scheme 1: saved without its collect organisation it is refused; with it, the apply
     * bills of the organisation's children (Head office: Revenue 100, Cost 40; Branch: Revenue 50, `applybills/collect.txt`) are read
     * from the template's entry table and grouped by account into its rows, summed, and the bill saved (bill type COLLECY: the
     * stand-in's number of ApplyBillType.COLLECY, which its opener passes).
     */
    @Test
    void collectsTheChildrensBillsWithTheirSummedRows() throws Exception {
        // The first op:save runs before collectorg is set and is refused. The second runs after
        // it.
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgCollectBillPlugin.class.getName(), "eb_bgapplybill", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/applybill.txt",
                "data:src/test/resources/runner/applybills/applylist.txt", "data:src/test/resources/runner/applybills/applyentry.txt", "data:src/test/resources/runner/applybills/collect.txt",
                "modelId=1L", "orgId=101L", "schemeId=40L", "yearId=501L", "versionId=502L", "dataTypeId=503L", "bill_type=COLLECY", "page:tabap=tabentryentity1",
                "default:entryentity1.busplandetail1=false", "default:entryentity1.subtotalstatus1=false", "op:save", "change:collectorg=@epm_entitymembertree:101", "op:save");
        assertTrue(shown.contains("[tip] 保存失败:请选择汇总组织。"), shown.toString());
        // Only the lines after the organisation change are checked, so nothing shown around the
        // refused save counts.
        int chosen = shown.indexOf("[event] change:collectorg=@epm_entitymembertree:101");
        List<String> rows = shown.subList(chosen, shown.size());
        // 150 is Head office's 100 plus Branch's 50. Cost is 40 from Head office alone. The amount
        // is shown with ten decimals.
        assertTrue(rows.contains("[value] h_acc_text[0] = Revenue") && rows.contains("[value] h_amt[0] = 150.0000000000"), shown.toString());
        assertTrue(rows.contains("[value] h_acc_text[1] = Cost") && rows.contains("[value] h_amt[1] = 40.0000000000"), shown.toString());
        assertTrue(rows.stream().anyMatch(l -> l.startsWith("[saved] eb_bgapplybill ")), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]") || l.startsWith("[exception]")), shown.toString());
        // Exactly one collect bill is stored: the refused save stored nothing.
        List<kd.bos.dataentity.entity.DynamicObject> bills = Store.find("eb_bgapplybill", new kd.bos.orm.query.QFilter("billtype", "=", "COLLECY"), null, 10);
        assertEquals(1, bills.size(), Store.find("eb_bgapplybill", null, null, 10).toString());
        assertEquals(101L, bills.get(0).getDynamicObject("collectorg").getLong("id"));
    }

    /** The saved collect bill's view (btn_c_view) opens the apply bill in view status with the bill's scheme, year, version, data type and collect organisation. */
    @Test
    void theCollectViewOpensWithTheBillsParams() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgCollectBillPlugin.class.getName(), "eb_bgapplybill", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/applybill.txt",
                "data:src/test/resources/runner/applybills/applylist.txt", "data:src/test/resources/runner/applybills/applyentry.txt", "data:src/test/resources/runner/applybills/collect.txt",
                "modelId=1L", "orgId=101L", "schemeId=40L", "yearId=501L", "versionId=502L", "dataTypeId=503L", "bill_type=COLLECY", "page:tabap=tabentryentity1",
                "default:entryentity1.busplandetail1=false", "default:entryentity1.subtotalstatus1=false", "change:collectorg=@epm_entitymembertree:101", "op:save", "item:btn_c_view");
        // The view opens as the last thing shown. Its bill type is COLLECYVIEW, not the saved
        // bill's COLLECY.
        String form = shown.get(shown.size() - 1);
        assertTrue(form.startsWith("[show form] BaseShowParameter{formId=eb_bgapplybill,") && form.contains("status=VIEW")
                && form.contains("schemeId=40, yearId=501, versionId=502, dataTypeId=503") && form.contains("bill_type=COLLECYVIEW, collectOrgId=101"), shown.toString());
    }
}
