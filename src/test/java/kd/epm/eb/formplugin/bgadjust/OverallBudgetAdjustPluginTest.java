package kd.epm.eb.formplugin.bgadjust;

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
 * Job 49: the adjustment bill, which the host opens only with a licence (the stand-in never grants one); tried from behind
 * the check, a new bill takes its defaults from the model.
 */
class OverallBudgetAdjustPluginTest {

    @Test
    void isBehindTheLicence() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                OverallBudgetAdjustPlugin.class.getName(), "bgm_adjustbill", "bgm");
        assertTrue(shown.contains("[refused] No licence for app bgm, object eb_reportqueryprocess (licence stand-in: every check is refused)."), shown.toString());
    }

    @Test
    void behindTheLicenceANewBillTakesTheModelsDefaultsAndIsSaved() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        runner.run(OverallBudgetAdjustPlugin.class.getName(), "bgm_adjustbill", "bgm", "data:src/test/resources/runner/pS/model.txt",
                "data:src/test/resources/runner/pS/rulemodel.txt", "data:src/test/resources/runner/p5/adjustbill.txt",
                "data:src/test/resources/runner/p5/adjustment.txt");
        // the handlers past preOpenForm (where the licence refuses), on a view of the runner
        BillShowParameter p = new BillShowParameter();
        p.setFormId("bgm_adjustbill");
        p.setAppId("bgm");
        p.setPageId("behind-the-licence");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("model", 1L);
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

        // the save: the bill's checks (the adjustment validators of getInstance) and its preparation, then the host saves it
        view.getModel().setValue("bizmodel", 5L);
        kd.bos.entity.operate.Save save = new kd.bos.entity.operate.Save();
        save.setOperateKey("save");
        save.setType("save");
        kd.bos.form.events.BeforeDoOperationEventArgs before = new kd.bos.form.events.BeforeDoOperationEventArgs(save);
        plugin.beforeDoOperation(before);
        assertTrue(!before.isCancel(), runner.shown().toString());
        kd.bos.dataentity.entity.DynamicObject bill = view.getModel().getDataEntity();
        kd.bos.runner.Store.save(bill);
        kd.bos.dataentity.entity.DynamicObject saved = Store.byId("bgm_adjustbill", bill.getPkValue());
        assertTrue(saved != null && "A".equals(saved.getString("billstatus")) && 5L == saved.getLong("bizmodel") && 602L == saved.getLong("datatype"),
                String.valueOf(saved));
    }
}
