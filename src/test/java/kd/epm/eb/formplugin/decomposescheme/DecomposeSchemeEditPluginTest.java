/*
 * Drives the split scheme edit form, whose open through HostRunner under app bgmd is refused, by
 * opening the plugin directly on a RunnerView in add-new status and then calling its handlers in
 * the order a user would. Each test clears Store, the static record store shared by all runs,
 * before building a runner. The helpers step and persons stand for what the runner cannot do
 * itself here: returning the step form's data to its callback, and choosing persons in a
 * multi-base-data field. Everything the plugin shows goes to the runner and is read back with
 * runner.shown().
 */
package kd.epm.eb.formplugin.decomposescheme;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.runner.BehindTheLicence;
import kd.bos.runner.HostRunner;
import kd.bos.runner.RunnerModel;
import kd.bos.runner.RunnerView;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * A new split scheme on the user's model; a step is added only once number, name and business model are set. The
 * scheme form is behind the licence of its app bgmd, so it is tried from behind it.
 */
class DecomposeSchemeEditPluginTest {

    /** The open under bgmd is refused; the form's handlers past preOpenForm on a view of the runner. */
    static DecomposeSchemeEditPlugin scheme(HostRunner runner, String... data) throws Exception {
        // The first three arguments are the plugin class, the form id and the app id; the
        // remaining arguments are data files that load records into Store before the open.
        List<String> args = new java.util.ArrayList<>(List.of(DecomposeSchemeEditPlugin.class.getName(), "eb_decomposescheme", "bgmd"));
        args.addAll(List.of(data));
        List<String> shown = runner.run(args.toArray(new String[0]));
        // The refusal has to be the last shown line, so the test knows the licence check stopped
        // the open and no other failure did.
        assertTrue(shown.get(shown.size() - 1).startsWith("[refused] No licence for app bgmd"), shown.toString());
        BillShowParameter p = new BillShowParameter();
        p.setFormId("eb_decomposescheme");
        p.setAppId("bgmd");
        p.setPageId("behind-the-licence");
        // ADDNEW makes the plugin treat the form as a new scheme, as a user's add would.
        p.setStatus(OperationStatus.ADDNEW);
        DecomposeSchemeEditPlugin plugin = new DecomposeSchemeEditPlugin();
        // The RunnerView is bound to the runner, so the tips, values and forms the plugin produces
        // from here on show up in runner.shown().
        BehindTheLicence.open(new RunnerView(runner, p, "eb_decomposescheme"), null, plugin);
        return plugin;
    }

    @Test
    void addStepChecksTheBaseInfoThenOpensTheFirstStep() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        DecomposeSchemeEditPlugin plugin = scheme(runner, "data:src/test/resources/runner/shared/rulemodel.txt", "data:src/test/resources/runner/platform/managers.txt");
        IDataModel model = plugin.getView().getModel();
        // The first addstep has nothing set and gives the number tip. The second has number and
        // name but no business model, and gives the business-model tip. Only the third opens the
        // step form.
        BehindTheLicence.item(plugin, "addstep");
        model.setValue("number", "DS01");
        model.setValue("name", Store.parseValue("ml:Split 1"));
        BehindTheLicence.item(plugin, "addstep");
        model.setValue("bizctrlrange", Store.byId("eb_businessmodel", 5L));
        BehindTheLicence.item(plugin, "addstep");
        List<String> shown = runner.shown();
        // The model is set to 1 when the form opens, from the loaded data, before any edit.
        assertTrue(shown.contains("[value] model = 1"), shown.toString());
        assertTrue(shown.contains("[tip] 请填写编码") && shown.contains("[tip] 请选择业务模型。"), shown.toString());
        String last = shown.get(shown.size() - 1);
        // The last line has to be the step form's open, and it proposes step1 as the first step's
        // number.
        assertTrue(last.startsWith("[show form]") && last.contains("formId=eb_decpstepform") && last.contains("{number=step1}"), shown.toString());
    }

    @Test
    void aSchemeIsSavedWithItsTwoStepsOnceEachContinuedRowHasItsNextStep() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        DecomposeSchemeEditPlugin plugin = scheme(runner, "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/applybills/splitscheme.txt");
        RunnerView view = (RunnerView) plugin.getView();
        IDataModel model = view.getModel();
        model.setValue("number", "DS01");
        model.setValue("name", Store.parseValue("ml:Split1"));
        model.setValue("bizctrlrange", Store.byId("eb_businessmodel", 5L));
        // Step1 gets two rows, both ordered from org 101. Row 0 goes on to a next step, and row 1
        // ends at decompose org 103.
        step(plugin, "step1", "Step1");
        model.setValue("orderorg", Store.byId("epm_entitymembertree", 101L), 0);
        model.setValue("orderorg", Store.byId("epm_entitymembertree", 101L), 1);
        model.setValue("decomposeorg", Store.byId("epm_entitymembertree", 102L), 0);
        persons(plugin, 0, 1L);
        model.setValue("hasnextstep", true, 0);
        model.setValue("decomposeorg", Store.byId("epm_entitymembertree", 103L), 1);
        persons(plugin, 1, 2L);
        // Step2 is added and activated. Its first row comes from step1's row 0, so its order org
        // is 102 and its decompose org is empty.
        step(plugin, "step2", "Step2");
        // This save returns null because step2's first row has no decompose org, which gives the
        // empty decompose org tip.
        assertNull(BehindTheLicence.operate(plugin, "save"));
        model.setValue("orderorg", Store.byId("epm_entitymembertree", 102L), 0);
        model.setValue("decomposeorg", Store.byId("epm_entitymembertree", 104L), 0);
        persons(plugin, 0, 2L);
        // Step2's row is now complete, so the save returns the stored scheme.
        kd.bos.dataentity.entity.DynamicObject saved = BehindTheLicence.operate(plugin, "save");
        // Step2, activated as it is added, starts with the row of E01, which goes on to it: its decompose org still to choose
        List<String> shown = runner.shown();
        assertTrue(shown.contains("[value] orderorg[0] = 102") && shown.contains("[tip] 步骤：Step2 第1行分解组织为空"), shown.toString());
        assertTrue(saved != null, shown.toString());
        kd.bos.dataentity.entity.DynamicObject scheme = Store.byId("eb_decomposescheme", saved.getPkValue());
        // releaseorg takes 101, the order org of step1's rows.
        assertTrue("DS01".equals(scheme.getString("number")) && scheme.getLong("releaseorg") == 101L, scheme.toString());
        kd.epm.eb.common.applybill.DecpStepManager steps = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(
                scheme.getString("rowsdata"), kd.epm.eb.common.applybill.DecpStepManager.class);
        assertTrue(steps.size() == 2 && steps.getStepDataByIndex(0).getRowDataList().size() == 2, scheme.getString("rowsdata"));
        kd.epm.eb.common.applybill.DecpRowData row = steps.getStepDataByIndex(1).getRowDataList().get(0);
        assertTrue(row.getOrderOrgId() == 102L && row.getDecpOrgId() == 104L && List.of(2L).equals(row.getChargePersonsId()), scheme.getString("rowsdata"));
        // Step1 splits All entities to E01 and E011 (under E01), leaving out Branch: the save asks on the confirm page first
        BehindTheLicence.tab(plugin, view, "tabap", "step1");
        model.setValue("decomposeorg", Store.byId("epm_entitymembertree", 104L), 1);
        assertNull(BehindTheLicence.operate(plugin, "save"));
        shown = runner.shown();
        String confirm = shown.get(shown.size() - 1);
        assertTrue(confirm.startsWith("[show form]") && confirm.contains("formId=eb_confirm") && confirm.contains("步骤：step1中下达组织[All entities]的分解组织未包含所有分支。")
                && confirm.contains("保存时可能会导致分解数据遗漏，是否继续？"), shown.toString());
        assertTrue(Store.byId("eb_decomposescheme", saved.getPkValue()).getString("rowsdata").contains("\"decpOrgId\":103"));
        // the user's OK on the confirm page reaches continueSave, whose save stores the scheme as it is
        RunnerView confirmPage = BehindTheLicence.child(runner, view);
        kd.epm.eb.formplugin.reportscheme.CustomConfirmPlugin confirmPlugin = new kd.epm.eb.formplugin.reportscheme.CustomConfirmPlugin();
        BehindTheLicence.open(confirmPage, null, confirmPlugin);
        BehindTheLicence.click(confirmPlugin, "btn_ok");
        // closed hands the confirm page's result to the scheme plugin's callback, and the view
        // records the operation it invokes.
        BehindTheLicence.closed(confirmPage, confirmPlugin, view, plugin);
        assertTrue(view.invoked.contains("save"), runner.shown().toString());
        // The save that continueSave asked for runs here through operate; only after it does row 1
        // carry 104 in the stored rows.
        BehindTheLicence.operate(plugin, "save");
        String rows = Store.byId("eb_decomposescheme", saved.getPkValue()).getString("rowsdata");
        assertTrue(rows.contains("\"decpOrgId\":104,\"hasNextStep\":false,\"orderOrgId\":101") && !rows.contains("\"decpOrgId\":103"), rows);
    }

    /** A step added: the add-step item, the step form's return to its callback, the step's tab selected. */
    private static void step(DecomposeSchemeEditPlugin plugin, String number, String name) {
        // closedCallBack gets the action id NewDecpStepForm with the number and name that the step
        // form returns. The tab keyed by the same number is then selected, so later row edits land
        // on that step.
        BehindTheLicence.item(plugin, "addstep");
        plugin.closedCallBack(new ClosedCallBackEvent(plugin, "NewDecpStepForm", new java.util.LinkedHashMap<>(java.util.Map.of("number", number, "name", name))));
        BehindTheLicence.tab(plugin, (RunnerView) plugin.getView(), "tabap", number);
    }

    /** The row's persons chosen (a multi-base-data field): the records, and the model's propertyChanged. */
    private static void persons(DecomposeSchemeEditPlugin plugin, int row, long user) {
        // The persons are set straight on the row entity, which raises no change event.
        // propertyChanged is therefore called by hand with the old value and the new collection,
        // as the model would call it.
        kd.bos.dataentity.entity.DynamicObject holder = plugin.getView().getModel().getEntryRowEntity("entryentity", row);
        Object old = holder.get("decomposepersons");
        holder.set("decomposepersons", new java.util.ArrayList<>(List.of(Store.byId("bos_user", user))));
        plugin.propertyChanged(new PropertyChangedArgs(RunnerModel.property("decomposepersons", "entryentity"),
                new ChangeData[] {new ChangeData(holder, row, old, holder.getDynamicObjectCollection("decomposepersons"))}));
    }
}
