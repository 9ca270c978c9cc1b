/*
 * Checks that both reject bill plug-ins, handed a failed submit result, hide no control and leave
 * the model marked as changed. failedSubmit builds a fresh runner view on eb_bgapplybill for each
 * plug-in and inspects what the runner recorded.
 */
package kd.epm.eb.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.runner.HostRunner;
import kd.bos.runner.RunnerView;
import kd.bos.runner.Store;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import org.junit.jupiter.api.Test;

/** The collect and the apply reject bill after their submit: one that failed keeps its buttons and its unsaved edits. */
class BgCollectRejectBillPluginTest {

    @Test
    void aFailedSubmitKeepsTheButtonsAndTheEdits() {
        failedSubmit(new BgCollectRejectBillPlugin());
        failedSubmit(new BgApplyRejectBillPlugin());
    }

    private static void failedSubmit(AbstractBasePlugin plugin) {
        // Cleared per plug-in so the second run starts from an empty store.
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        BillShowParameter p = new BillShowParameter();
        p.setFormId("eb_bgapplybill");
        p.setAppId("eb");
        RunnerView view = new RunnerView(runner, p, "eb_bgapplybill");
        plugin.setView(view);
        // Set before the event so the last assertion can tell whether the plug-in reset the dirty
        // flag.
        view.getModel().setDataChanged(true);
        Submit submit = new Submit();
        submit.setOperateKey("submit");
        OperationResult failed = new OperationResult();
        failed.setSuccess(false);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(submit, "submit", failed));
        // No recorded line hides a control; the failure message lists everything that was shown.
        assertTrue(runner.shown().stream().noneMatch(l -> l.startsWith("[visible] false")), runner.shown().toString());
        assertTrue(view.getModel().getDataChanged());
    }
}
