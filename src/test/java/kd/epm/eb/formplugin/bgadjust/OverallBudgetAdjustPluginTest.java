package kd.epm.eb.formplugin.bgadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.runner.HostRunner;
import kd.bos.runner.RunnerView;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * The adjustment bill, which the host opens only with a licence (the stand-in never grants one); tried from behind
 * the check, a new bill takes its defaults from the model; its save reads each row's budget from the cube, computes the final
 * figures and writes a detail row per row and period, with each row's budget balance where the model's parameter shows them;
 * a submit checks that each row has its members.
 */
class OverallBudgetAdjustPluginTest {

    @Test
    void isBehindTheLicence() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                OverallBudgetAdjustPlugin.class.getName(), "bgm_adjustbill", "bgm");
        // The refusal names the object eb_reportqueryprocess of app bgm.
        assertTrue(shown.contains("[refused] No licence for app bgm, object eb_reportqueryprocess (licence stand-in: every check is refused)."), shown.toString());
    }

    @Test
    void behindTheLicenceTheSaveComputesEachRowsBudgetAndDetails() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        // The refused run still loads the data files used by the view below.
        runner.run(OverallBudgetAdjustPlugin.class.getName(), "bgm_adjustbill", "bgm", "data:src/test/resources/runner/shared/model.txt",
                "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/adjustbill.txt",
                "data:src/test/resources/runner/applybills/adjustment.txt", "data:src/test/resources/runner/applybills/adjustbalance.txt");
        // the handlers past preOpenForm (where the licence refuses), on a view of the runner
        BillShowParameter p = new BillShowParameter();
        p.setFormId("bgm_adjustbill");
        p.setAppId("bgm");
        p.setPageId("behind-the-licence");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("model", 1L);
        // model and bizmodel are given as custom parameters, the way the bill receives them from
        // the list.
        p.setCustomParam("bizmodel", 5L);
        RunnerView view = new RunnerView(runner, p, "bgm_adjustbill");
        OverallBudgetAdjustPlugin plugin = new OverallBudgetAdjustPlugin();
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view.getModel()));
        plugin.afterBindData(new EventObject(view));
        List<String> shown = runner.shown();
        // data type Budget (a leaf), change type CurrentPeriod, saved state; a column for each of the two custom dimensions
        assertTrue(shown.contains("[value] datatype = 602") && shown.contains("[value] changetype = 651") && shown.contains("[value] billstatus = A"), shown.toString());
        assertTrue(shown.contains("[visible] true: adjcustomdim1") && shown.contains("[visible] true: adjcustomdim2")
                && !shown.contains("[visible] true: adjcustomdim3"), shown.toString());

        // two rows of FY2026 (Head office +20, Branch -20) and the page's save: its checks, the budget of each row from the cube,
        // the final figures, the rows per period in the adjustment details; then the host saves it
        kd.bos.runner.RunnerModel model = (kd.bos.runner.RunnerModel) view.getModel();
        model.setValue("version", Store.byId("epm_versionmembertree", 495L));
        model.setValue("currency", Store.byId("epm_currencymembertree", 496L));
        // Each row is {entity id, adjustment}: Head office (102) +20 and Branch (103) -20.
        Object[][] rows = {{102L, 20}, {103L, -20}};
        for (int i = 0; i < rows.length; i++) {
            model.createNewEntryRow("entryentity");
            model.setValue("adjentity", Store.byId("epm_entitymembertree", rows[i][0]), i);
            model.setValue("adjaccount", Store.byId("epm_accountmembertree", 202L), i);
            model.setValue("adjmetric", Store.byId("epm_metricmembertree", 302L), i);
            model.setValue("adjcustomdim1", Store.byId("epm_userdefinedmembertree", 701L), i);
            model.setValue("adjcustomdim2", Store.byId("epm_userdefinedmembertree", 801L), i);
        }
        // The period is picked before the adjustments are typed, because picking a period blanks
        // each row's budget before it is read again.
        change(plugin, model, "budgetperiods", List.of(Store.byId("epm_periodmembertree", 501L)));
        for (int i = 0; i < rows.length; i++) {
            model.setValue("adjadjustdata1", new java.math.BigDecimal(rows[i][1].toString()), i);
        }
        kd.bos.entity.operate.Save save = new kd.bos.entity.operate.Save();
        save.setOperateKey("save");
        save.setType("save");
        kd.bos.form.events.BeforeDoOperationEventArgs before = new kd.bos.form.events.BeforeDoOperationEventArgs(save);
        plugin.beforeDoOperation(before);
        // The save must pass the plugin's checks before the host saves the bill.
        assertTrue(!before.isCancel(), runner.shown().toString());
        // the host's save of the page's data
        kd.bos.dataentity.entity.DynamicObject bill = view.getModel().getDataEntity();
        Store.save(bill);
        // Reloaded from the store, so the asserts see what was saved, not the page's copy.
        kd.bos.dataentity.entity.DynamicObject saved = Store.byId("bgm_adjustbill", bill.getPkValue());
        assertTrue(saved != null && "A".equals(saved.getString("billstatus")) && 5L == saved.getLong("bizmodel") && 602L == saved.getLong("datatype"),
                String.valueOf(saved));
        // each row's budget from the cube (80, 50), its final figure (100, 30), and a detail row per row and period
        List<String> details = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject d : saved.getDynamicObjectCollection("adjdetailentity")) {
            details.add(d.getDynamicObject("entity").getString("number") + " " + d.getDynamicObject("budgetperiod").getString("number") + " "
                    + d.getBigDecimal("budgetdata").stripTrailingZeros().toPlainString() + " " + d.getBigDecimal("adjustdata").toPlainString() + " "
                    + d.getBigDecimal("finaldata").stripTrailingZeros().toPlainString() + " " + d.getString("ordersign"));
        }
        // Final figure = budget + adjustment: 80 + 20 = 100 and 50 - 20 = 30, with one period
        // giving one detail per row.
        assertEquals(List.of("E01 FY2026 80 20 100 0:1", "E02 FY2026 50 -20 30 1:1"), details);
        // the model's parameter shows budget balances (applybills/adjustbalance.txt): each row's balance is the budget-control balance
        // of its members (80 - 10 - 5, 50 - 0 - 20), on the row and on its detail row
        List<String> balances = new java.util.ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            // With a single period, detail row i belongs to entry row i.
            balances.add(model.getValue("adjbudgetbalance1", i) + "/" + saved.getDynamicObjectCollection("adjdetailentity").get(i).get("budgetbalance"));
        }
        assertEquals(List.of("65.00/65.00", "30.00/30.00"), balances);

        // submitted with Branch's product missing: the budget is read again, and the must-input check stops it
        model.setValue("adjcustomdim1", null, 1);
        kd.bos.entity.operate.Submit submit = new kd.bos.entity.operate.Submit();
        submit.setOperateKey("submit");
        submit.setType("submit");
        before = new kd.bos.form.events.BeforeDoOperationEventArgs(submit);
        plugin.beforeDoOperation(before);
        // The error counts rows from 1, so Branch's row (index 1) is row 2.
        assertTrue(before.isCancel() && runner.shown().get(runner.shown().size() - 1).startsWith("[error] 第2行未填写：customdim1"), runner.shown().toString());
    }

    /**
     * The user's path, each value as the page receives it (the runner's change path): the rows' members typed into their cells,
     * Branch's product cleared, then the period picked, which blanks each row's budget (a decimal field: blanked it holds its default, 0.00) before it is read
     * again from the cube; a typed 5 gives each row's final figure at once: 80 + 5 and, for Branch's row without a product (no budget
     * read), 5.00; its submit stops at the must-input check.
     */
    @Test
    void behindTheLicenceATypedAdjustmentGivesTheFinalFigure() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        // The three decimal fields default to 0.00, so a blanked budget shows 0.00 rather than
        // empty.
        runner.run(OverallBudgetAdjustPlugin.class.getName(), "bgm_adjustbill", "bgm", "model=1L", "bizmodel=5L", "data:src/test/resources/runner/shared/model.txt",
                "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/adjustbill.txt", "data:src/test/resources/runner/applybills/adjustment.txt",
                "data:src/test/resources/runner/applybills/adjustbailorg.txt", "default:entryentity.adjbudgetdata1=0.00", "default:entryentity.adjadjustdata1=0.00", "default:entryentity.adjfinaldata1=0.00");
        RunnerView view = kd.bos.runner.BehindTheLicence.page(runner, "bgm_adjustbill");
        OverallBudgetAdjustPlugin plugin = new OverallBudgetAdjustPlugin();
        kd.bos.runner.BehindTheLicence.open(view, null, plugin);
        List<String> events = new java.util.ArrayList<>(List.of("change:version=@epm_versionmembertree:495", "change:currency=@epm_currencymembertree:496"));
        // The product (customdim1) is set last on each row.
        for (int i = 0; i < 2; i++) { // both rows with their product, Branch's then cleared
            events.addAll(List.of("change:entryentity[" + i + "].adjentity=@epm_entitymembertree:" + (102 + i), "change:entryentity[" + i + "].adjaccount=@epm_accountmembertree:202",
                    "change:entryentity[" + i + "].adjmetric=@epm_metricmembertree:302", "change:entryentity[" + i + "].adjcustomdim2=@epm_userdefinedmembertree:801",
                    "change:entryentity[" + i + "].adjcustomdim1=@epm_userdefinedmembertree:701"));
        }
        // Branch's product is cleared before the period is picked, so no budget is read for that
        // row.
        events.addAll(List.of("change:entryentity[1].adjcustomdim1=", "change:budgetperiods=[@epm_periodmembertree:501]", "change:entryentity[0].adjadjustdata1=5", "change:entryentity[1].adjadjustdata1=5", "op:submit"));
        // Each event hands back the plugin to use for the next one, so it is reassigned every
        // time.
        for (String event : events) {
            plugin = kd.bos.runner.BehindTheLicence.event(runner, plugin, event);
        }
        List<String> shown = runner.shown();
        // 85 = 80 + 5 for Head office. Branch has no budget read, so 0.00 + 5 = 5.00.
        assertTrue(shown.contains("[value] adjfinaldata1[0] = 85") && shown.contains("[value] adjfinaldata1[1] = 5.00")
                && shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
        // The submit is stopped: the must-input error followed by the cancelled operation are the
        // last two lines.
        assertEquals(List.of("[error] 第2行未填写：customdim1。", "[operation cancelled] submit"), shown.subList(shown.size() - 2, shown.size()));
        // Branch's product typed, the budget read (50 + 5) and submitted: each detail row takes its entity's default entrusted org
        for (String event : List.of("change:entryentity[1].adjcustomdim1=@epm_userdefinedmembertree:701", "op:submit")) {
            plugin = kd.bos.runner.BehindTheLicence.event(runner, plugin, event);
        }
        // Read from the store, where the successful submit saved the bill.
        kd.bos.dataentity.entity.DynamicObject bill = Store.byId("bgm_adjustbill", view.getModel().getDataEntity().getPkValue());
        List<String> details = new java.util.ArrayList<>(List.of(bill.getString("billstatus")));
        for (kd.bos.dataentity.entity.DynamicObject d : bill.getDynamicObjectCollection("adjdetailentity")) {
            details.add(d.getBigDecimal("finaldata").stripTrailingZeros().toPlainString() + " " + d.get("defaultbailorg_id"));
        }
        // billstatus B after the submit. Finals are 80 + 5 = 85 and 50 + 5 = 55, each detail
        // taking its entity's default entrusted org (4901, 4902).
        assertEquals(List.of("B", "85 4901", "55 4902"), details, runner.shown().toString());
    }

    /**
     * The periods picked first (FY2026, FY2027), then the rows added (each takes the head's periods) and filled: each year's budget
     * read from the cube, of the bill's data type (Budget: Head office's actual of FY2026 left out).
     */
    @Test
    void behindTheLicenceRowsAddedAfterThePeriodsReadEachYearsBudget() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        runner.run(OverallBudgetAdjustPlugin.class.getName(), "bgm_adjustbill", "bgm", "model=1L", "bizmodel=5L", "data:src/test/resources/runner/shared/model.txt",
                "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/adjustbill.txt", "data:src/test/resources/runner/applybills/adjustment.txt",
                "data:src/test/resources/runner/applybills/adjustbailorg.txt", "data:src/test/resources/runner/applybills/adjusttwoyears.txt");
        OverallBudgetAdjustPlugin plugin = new OverallBudgetAdjustPlugin();
        RunnerView view = kd.bos.runner.BehindTheLicence.open(kd.bos.runner.BehindTheLicence.page(runner, "bgm_adjustbill"), null, plugin);
        // FY2026 (501) and FY2027 (4911) are picked before any row exists, so each new row takes
        // both.
        List<String> events = new java.util.ArrayList<>(List.of("change:budgetperiods=[@epm_periodmembertree:501,@epm_periodmembertree:4911]"));
        for (int i = 0; i < 2; i++) {
            // adjadjustdata1 is 10 - 20i (10, -10) and adjadjustdata2 is 60i - 30 (-30, 30) for
            // rows 0 and 1.
            events.addAll(List.of("op:newentry=entryentity", "change:entryentity[" + i + "].adjentity=@epm_entitymembertree:" + (102 + i), "change:entryentity[" + i + "].adjaccount=@epm_accountmembertree:202",
                    "change:entryentity[" + i + "].adjmetric=@epm_metricmembertree:302", "change:entryentity[" + i + "].adjcustomdim2=@epm_userdefinedmembertree:801",
                    "change:entryentity[" + i + "].adjcustomdim1=@epm_userdefinedmembertree:701", "change:entryentity[" + i + "].adjadjustdata1=" + (10 - 20 * i), "change:entryentity[" + i + "].adjadjustdata2=" + (60 * i - 30)));
        }
        events.add("op:submit");
        for (String event : events) {
            plugin = kd.bos.runner.BehindTheLicence.event(runner, plugin, event);
        }
        List<String> details = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject d : Store.byId("bgm_adjustbill", view.getModel().getDataEntity().getPkValue()).getDynamicObjectCollection("adjdetailentity")) {
            details.add(d.getDynamicObject("entity").getString("number") + " " + d.getDynamicObject("budgetperiod").getString("number") + " " + d.getBigDecimal("budgetdata").toPlainString()
                    + " " + d.getBigDecimal("adjustdata").toPlainString() + " " + d.getBigDecimal("finaldata").toPlainString());
        }
        // Details are ordered by row, then period. Each final is budget + adjustment: 80+10,
        // 120-30, 50-10, 60+30.
        assertEquals(List.of("E01 FY2026 80 10 90", "E01 FY2027 120 -30 90", "E02 FY2026 50 -10 40", "E02 FY2027 60 30 90"), details, runner.shown().toString());
    }

    /**
     * Sets a head field and raises the plugin's change handler with the old and new values on row
     * 0, as the page would.
     */
    private static void change(Object plugin, kd.bos.runner.RunnerModel model, String field, Object value) {
        Object old = model.getValue(field);
        model.setValue(field, value);
        ((OverallBudgetAdjustPlugin) plugin).propertyChanged(new kd.bos.entity.datamodel.events.PropertyChangedArgs(
                kd.bos.runner.RunnerModel.property(field, "bgm_adjustbill"),
                new kd.bos.entity.datamodel.events.ChangeData[] {new kd.bos.entity.datamodel.events.ChangeData(model.getDataEntity(), 0, old, value)}));
    }
}
