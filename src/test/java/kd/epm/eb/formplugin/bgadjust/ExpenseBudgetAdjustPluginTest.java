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
import kd.bos.runner.RunnerModel;
import kd.bos.runner.RunnerView;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * The expense adjustment bill of an eb model, behind the licence like the overall bill: tried from behind the check,
 * the periods picked for its year read each row's budget per period from the cube, and its save writes a detail row per row
 * and period with them and with the balance of that period.
 */
class ExpenseBudgetAdjustPluginTest {

    @Test
    void behindTheLicenceThePeriodsReadEachRowsBudgetPerPeriod() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        List<String> shown = runner.run(ExpenseBudgetAdjustPlugin.class.getName(), "eb_adjustbill", "eb", "data:src/test/resources/runner/shared/model.txt",
                "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/applybills/adjustbill.txt",
                "data:src/test/resources/runner/applybills/expenseadjust.txt");
        assertTrue(shown.contains("[refused] No licence for app eb, object eb_executeanalyze (licence stand-in: every check is refused)."));
        BillShowParameter p = new BillShowParameter();
        p.setFormId("eb_adjustbill");
        p.setAppId("eb");
        p.setPageId("behind-the-licence");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("model", 1L);
        RunnerView view = new RunnerView(runner, p, "eb_adjustbill");
        ExpenseBudgetAdjustPlugin plugin = new ExpenseBudgetAdjustPlugin();
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view.getModel()));
        plugin.afterBindData(new EventObject(view));
        RunnerModel model = (RunnerModel) view.getModel();
        model.setValue("year", Store.byId("epm_yearmembertree", 511L));
        model.setValue("version", Store.byId("epm_versionmembertree", 495L));
        model.setValue("currency", Store.byId("epm_currencymembertree", 496L));
        for (int i = 0; i < 2; i++) {
            model.createNewEntryRow("entryentity");
            model.setValue("adjentity", Store.byId("epm_entitymembertree", i == 0 ? 102L : 103L), i);
            model.setValue("adjaccount", Store.byId("epm_accountmembertree", 202L), i);
            model.setValue("adjcustomdim1", Store.byId("epm_userdefinedmembertree", 701L), i);
            model.setValue("adjcustomdim2", Store.byId("epm_userdefinedmembertree", 801L), i);
        }
        model.setValue("adjadjustdata2", new java.math.BigDecimal("5"), 1);
        Object old = model.getValue("multperiod");
        List<Object> periods = List.of(Store.byId("epm_periodmembertree", 521L), Store.byId("epm_periodmembertree", 522L));
        model.setValue("multperiod", periods);
        plugin.propertyChanged(new kd.bos.entity.datamodel.events.PropertyChangedArgs(RunnerModel.property("multperiod", "eb_adjustbill"),
                new kd.bos.entity.datamodel.events.ChangeData[] {new kd.bos.entity.datamodel.events.ChangeData(model.getDataEntity(), 0, old, periods)}));
        // the page's save: a detail row per row and period with its budget from the cube (FY2026 only), its final figure and its
        // budget-control balance of that year and period
        kd.bos.entity.operate.Save save = new kd.bos.entity.operate.Save();
        save.setOperateKey("save");
        save.setType("save");
        kd.bos.form.events.BeforeDoOperationEventArgs before = new kd.bos.form.events.BeforeDoOperationEventArgs(save);
        plugin.beforeDoOperation(before);
        List<String> details = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject d : model.getDataEntity().getDynamicObjectCollection("adjdetailentity")) {
            details.add(d.getDynamicObject("entity").getString("number") + " " + d.getDynamicObject("period").getString("number") + " "
                    + d.get("budgetdata") + " " + d.get("adjustdata") + " " + d.get("finaldata") + " " + d.get("budgetbalance"));
        }
        assertEquals(List.of("E01 M01 70 0 70 55.00", "E01 M02 30 0 30 27.00", "E02 M01 0 0 0 0", "E02 M02 45 5 50 0"), details);
        // an imported row for Head office in M01 once Entity is under permission control (the user holds no write permission on
        // it): the row is refused and the bill's detail record of Head office in M01 stays
        Store.byId("epm_model", 1L).set("permcontroldim", "Entity");
        kd.bos.dataentity.entity.DynamicObject first = model.getDataEntity().getDynamicObjectCollection("adjdetailentity").get(0);
        kd.bos.dataentity.entity.DynamicObject imported = new kd.bos.dataentity.entity.DynamicObject(first.getDynamicObjectType());
        imported.getValues().putAll(first.getValues());
        imported.set("adjustdata", new java.math.BigDecimal("9"));
        plugin.closedCallBack(new kd.bos.form.events.ClosedCallBackEvent(plugin, "importEntryEntity",
                java.util.Map.of("data", java.util.Map.of(0, imported), "hasError", "false")));
        assertTrue(model.getDataEntity().getDynamicObjectCollection("adjdetailentity").stream().anyMatch(d -> "E01 M01 70".equals(
                d.getDynamicObject("entity").getString("number") + " " + d.getDynamicObject("period").getString("number") + " " + d.get("budgetdata"))),
                runner.shown().toString());
    }
}
