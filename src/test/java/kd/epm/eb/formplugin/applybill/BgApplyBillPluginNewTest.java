package kd.epm.eb.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import org.junit.jupiter.api.Test;

/**
 * A new apply bill, opened through the runner with the ids a list passes, saved once the scheme is assigned; with the
 * scheme's apply template (its columns as its design page writes them) the entry rows are saved into the template's
 * entry table and their amounts into the cells.
 */
class BgApplyBillPluginNewTest {

    /**
     * Clears the store and saves a bill for the given year with an empty entry template config; no
     * template data is loaded.
     */
    private static List<String> open(String yearId) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgApplyBillPluginNew.class.getName(), "eb_bgapplybill", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/applybills/applybill.txt", "modelId=1L", "orgId=102L",
                "schemeId=40L", "yearId=" + yearId, "versionId=502L", "dataTypeId=503L", "bgApplyENtryInfo={\"entryTemplateConfig\":{}}", "op:save");
    }

    @Test
    void savesWithACodeRuleNumber() throws Exception {
        // Year 501 is one the scheme is assigned for.
        List<String> shown = open("501L");
        // no apply template of the model in the store: the entry info isn't built
        assertTrue(shown.contains("[exception] loadCustomControlMetas: 当前用户没有该方案分配给当前组织的模板权限。"), shown.toString());
        assertTrue(shown.contains("[value] applyscheme = 40") && shown.contains("[value] billtype = APPLY"), shown.toString());
        // The bill number comes from the code rule: form id, a dash, then digits.
        assertTrue(shown.stream().anyMatch(l -> l.matches("\\[value] billnumber = eb_bgapplybill-\\d+")), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[saved] eb_bgapplybill ")), shown.toString());
    }

    @Test
    void notSavedWhenTheSchemeIsNotAssigned() throws Exception {
        // For year 599 the scheme check fails, so the bill must not save.
        List<String> shown = open("599L");
        assertTrue(shown.contains("[tip] 组织所在的方案已取消下达。"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[saved]")), shown.toString());
    }

    private static List<String> fill(String... rows) throws Exception {
        Store.clear();
        // Table rows outlive Store.clear(), so they are deleted here to keep earlier saves out of
        // the count.
        DB.execute(DBRoute.of("epm"), "delete from tk_eb_at01_main"); // what the bill saved in an earlier test
        List<String> args = new ArrayList<>(List.of(BgApplyBillPluginNew.class.getName(), "eb_bgapplybill", "eb",
                "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/shared/rulemodel.txt",
                "data:src/test/resources/runner/applybills/applybill.txt", "data:src/test/resources/runner/applybills/applylist.txt",
                "data:src/test/resources/runner/applybills/applyentry.txt", "modelId=1L", "orgId=102L", "schemeId=40L", "yearId=501L",
                "versionId=502L", "dataTypeId=503L", "page:tabap=tabentryentity1", "default:entryentity1.busplandetail1=false", "default:entryentity1.subtotalstatus1=false"));
        args.addAll(List.of(rows));
        // op:save is added only if the caller didn't place it, so a caller can put steps such as
        // confirm:Yes after the save.
        if (!args.contains("op:save")) {
            args.add("op:save");
        }
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    @Test
    void savesTwoEntryRowsIntoTheEntryTableAndTheCells() throws Exception {
        List<String> shown = fill("change:entryentity1[0].h_acc=@epm_accountmembertree:202", "change:entryentity1[0].h_amt=100",
                "change:entryentity1[1].h_acc=@epm_accountmembertree:203", "change:entryentity1[1].h_amt=40");
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[saved] eb_bgapplybill ")), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]") || l.startsWith("[exception]")), shown.toString());
        // a leaf account leaves the row's amount open to input (a non-leaf one locks it)
        assertTrue(shown.contains("[enable] true: h_amt, subtotalstatus1 (row 0)"), shown.toString());
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("rows", DBRoute.of("epm"), "select fh_acc, fh_amt, fbillnumber from tk_eb_at01_main order by fh_acc")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Stored amounts carry ten decimals; stripping zeros makes 100.0000000000 compare
                // as "100".
                rows.add(row.get("fh_acc") + "=" + new BigDecimal(String.valueOf(row.get("fh_amt"))).stripTrailingZeros().toPlainString());
            }
        }
        assertTrue(rows.equals(List.of("202=100", "203=40")), rows.toString());
        // the hidden Entity E01, the row's account and the measure's metric Money
        List<DynamicObject> cells = ShrekOlapServiceHelper.cells(1L, 7L, Map.of("Entity", "E01", "Metric", "Money"));
        // One cell per saved row.
        assertTrue(cells.size() == 2, cells.toString());
        for (DynamicObject cell : cells) {
            // Account A01 must hold row 0's 100, the other 40; compareTo ignores scale.
            assertTrue(new BigDecimal("A01".equals(cell.get("Account")) ? "100" : "40").compareTo(new BigDecimal(String.valueOf(cell.get("FMONEY")))) == 0, cells.toString());
        }
    }

    @Test
    void aRowWithoutItsAccountIsNotSaved() throws Exception {
        // The row has an amount but no account.
        List<String> shown = fill("change:entryentity1[0].h_amt=100");
        // The row in the confirm text counts from 1.
        assertTrue(shown.contains("[confirm] 模板“Travel”中第1行的维度组合不完整，数据不会保存，是否继续?"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[saved]")) && ShrekOlapServiceHelper.cells(1L, 7L, null).isEmpty(), shown.toString());
        // the user goes on: the incomplete row is dropped and the save the page invokes again stores the complete one
        shown = fill("change:entryentity1[0].h_acc=@epm_accountmembertree:203", "change:entryentity1[0].h_amt=7.5",
                "change:entryentity1[1].h_amt=100", "op:save", "confirm:Yes");
        assertTrue(shown.contains("[confirm] 模板“Travel”中第2行的维度组合不完整，数据不会保存，是否继续?"), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[saved] eb_bgapplybill ")), shown.toString());
        List<DynamicObject> cells = ShrekOlapServiceHelper.cells(1L, 7L, null);
        // Only the complete row reaches the cells: A02 holds 7.5.
        assertTrue(cells.size() == 1 && "A02".equals(cells.get(0).get("Account"))
                && new BigDecimal("7.5").compareTo(new BigDecimal(String.valueOf(cells.get(0).get("FMONEY")))) == 0, cells.toString());
    }
}
