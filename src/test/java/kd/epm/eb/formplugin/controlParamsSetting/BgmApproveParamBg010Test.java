package kd.epm.eb.formplugin.controlParamsSetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;

import kd.bos.runner.BehindTheLicence;
import kd.bos.runner.HostRunner;
import kd.bos.runner.RunnerModel;
import kd.bos.runner.RunnerView;
import kd.bos.runner.Store;
import kd.epm.eb.formplugin.paramter.ParamterControlPlugin;
import org.junit.jupiter.api.Test;

/** The approval parameters of a model, opened through the runner: turning adjustment off clears the fields that depend on it. */
class BgmApproveParamBg010Test {

    @Test
    void adjustOffClearsItsFields() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmApproveParamBg010.class.getName(),
                "eb_param_bg010", "eb", "model=1L", "change:adjust=false", "change:adjust=true");
        // Before any colour is picked, the colour control shows #FF0000.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[control data] adjustcolor_show") && l.contains("#FF0000")), shown.toString());
        int off = shown.indexOf("[event] change:adjust=false");
        // Turning adjust off clears four fields in this order. Turning it back on restores only
        // adjustleaf, and nothing else is set after it.
        assertEquals(List.of("[value] adjustnotleaf = null", "[value] approveeditnoleafcell = false", "[value] approveedit = 0", "[value] adjustleaf = false",
                "[event] change:adjust=true", "[value] adjustleaf = true"), shown.subList(off + 1, shown.size()));
    }

    @Test
    void okSavesTheFormsValuesWithThePickedColourAsTheModelsParameter() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmApproveParamBg010.class.getName(),
                "eb_param_bg010", "eb", "model=1L", "change:adjust=true",
                "custom:adjustcolor_show/btnok={\"commonComponentModelPojo\":{\"prefabricatedValueString\":\"#00FF00\"}}");
        assertEquals("[success] 保存成功。", shown.get(shown.size() - 1));
        List<kd.bos.dataentity.entity.DynamicObject> params = Store.find("epm_paramsetting", null, null, 0);
        assertEquals(1, params.size());
        assertEquals(1L, params.get(0).getLong("model"));
        // The parameter is stored per model and per form type, here eb_param_bg010.
        assertEquals("eb_param_bg010", params.get(0).getString("type"));
        assertEquals("#00FF00", params.get(0).getString("adjustcolor"));
        assertEquals(Boolean.TRUE, params.get(0).get("adjustleaf"));
        // opened again, the page shows the saved parameter: the picker seeded with the saved colour
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmApproveParamBg010.class.getName(), "eb_param_bg010", "eb", "model=1L");
        // Reopening reads the saved parameter back into both the field and the picker.
        assertTrue(shown.contains("[value] adjust = true"), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[control data] adjustcolor_show") && l.contains("#00FF00")), shown.toString());
    }

    /**
     * The control parameters of the first bill (ParamterControlPlugin), behind the licence of its app bgc (tried from behind
     * it): the permitted organisations of the org structure as rows; showing balances set for the head office is set for its
     * branches, saved as the office's parameter of the bill, and shown again when the page opens anew.
     */
    @Test
    void aParameterSetForAnOrganisationIsSavedForTheBill() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        List<String> shown = runner.run(ParamterControlPlugin.class.getName(), "eb_parametercontrolset", "bgc",
                "data:src/test/resources/runner/applybills/controlprocess.txt", "data:src/test/resources/runner/control/paramorgs.txt");
        // The licence refuses at preOpenForm, so every later step goes through behindTheLicence.
        assertEquals("[refused] No licence for perform group PRO_BGC (licence stand-in: every check is refused).", shown.get(shown.size() - 1));
        ParamterControlPlugin plugin = behindTheLicence(runner);
        // the head office's row selected, its check box set
        EntryGrid grid = plugin.getView().getControl("treeentryentity");
        // The row is selected first, so the check box change applies to the head office row.
        grid.selectRows(new int[] {0}, 0);
        DynamicObject office = plugin.getView().getModel().getEntryRowEntity("treeentryentity", 0);
        office.set("showebbalance", true);
        // The value is set on the row entity directly, so propertyChanged is fired by hand with
        // old value false and new value true.
        plugin.propertyChanged(new PropertyChangedArgs(RunnerModel.property("showebbalance", "treeentryentity"),
                new ChangeData[] {new ChangeData(office, 0, false, true)}));
        assertTrue(runner.shown().stream().noneMatch(l -> l.startsWith("[failed]") || l.startsWith("[exception]")), runner.shown().toString());
        // Branches 1002 and 1003 follow the head office 1001.
        assertEquals(List.of("1001 true", "1002 true", "1003 true"), rows(plugin));
        List<DynamicObject> params = Store.find("eb_controlparameter", null, null, 0);
        // Only the office's parameter is stored, not one for each branch.
        assertEquals(1, params.size());
        assertEquals(1001L, params.get(0).getLong("org"));
        assertEquals(12L, params.get(0).getLong("bill"));
        assertEquals(Boolean.TRUE, params.get(0).get("showebbalance"));

        // A new view reloads the rows from the store, so the flags come from the saved parameter.
        assertEquals(List.of("1001 true", "1002 true", "1003 true"), rows(behindTheLicence(runner)));
    }

    /** A click on the application node above the bills loads its first bill: a parameter set then is saved for that bill (12). */
    @Test
    void aClickOnTheApplicationNodeWorksOnItsFirstBill() throws Exception {
        Store.clear();
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        runner.run(ParamterControlPlugin.class.getName(), "eb_parametercontrolset", "bgc",
                "data:src/test/resources/runner/applybills/controlprocess.txt", "data:src/test/resources/runner/control/paramorgs.txt");
        ParamterControlPlugin plugin = behindTheLicence(runner);
        // Clicking the application node 11 loads its first bill, 12, as the test then asserts.
        plugin.getView().<kd.bos.form.control.TreeView>getControl(ParamterControlPlugin.TREEVIEW).treeNodeClick("0", "11");
        plugin.getView().<EntryGrid>getControl("treeentryentity").selectRows(new int[] {0}, 0);
        DynamicObject office = plugin.getView().getModel().getEntryRowEntity("treeentryentity", 0);
        office.set("showebbalance", true);
        plugin.propertyChanged(new PropertyChangedArgs(RunnerModel.property("showebbalance", "treeentryentity"),
                new ChangeData[] {new ChangeData(office, 0, false, true)}));
        List<DynamicObject> params = Store.find("eb_controlparameter", null, null, 0);
        assertEquals(1, params.size(), runner.shown().toString());
        assertEquals(12L, params.get(0).getLong("bill"));
    }

    /** The page's handlers past preOpenForm (where the licence refuses), on a view of the runner. */
    private static ParamterControlPlugin behindTheLicence(HostRunner runner) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("eb_parametercontrolset");
        p.setAppId("bgc");
        // nanoTime gives each call its own page id, so two views opened on one runner do not share
        // page state.
        p.setPageId("behind-the-licence-" + System.nanoTime());
        RunnerView view = new RunnerView(runner, p, "eb_parametercontrolset");
        ParamterControlPlugin plugin = new ParamterControlPlugin();
        BehindTheLicence.open(view, null, plugin);
        return plugin;
    }

    /** Each row's organisation and its show-balance flag. */
    private static List<String> rows(ParamterControlPlugin plugin) {
        return plugin.getView().getModel().getEntryEntity("treeentryentity").stream().map(r -> r.getLong("orgid") + " " + r.getBoolean("showebbalance")).toList();
    }

    /** The occupation setting of business model 6 saved, then shown again when the user comes back to it from business model 5. */
    @Test
    void theOccupationSettingIsKeptPerBusinessModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ControlParamsSetttingPlugin.class.getName(),
                "eb_controlparamssetting", "eb", "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/control/bizmodel.txt",
                "data:src/test/resources/runner/control/recipient.txt", "change:model=@epm_model:1", "change:bussiness_model=@eb_businessmodel:6",
                "change:adjust_checkbox=true", "item:save_btn", "change:bussiness_model=@eb_businessmodel:5", "change:bussiness_model=@eb_businessmodel:6");
        // The setting is stored for business model 6. Only reduce_adjust is set.
        DynamicObject saved = Store.find("reduce_occupation_budget", null, null, 0).get(0);
        assertTrue(saved.getLong("bussinessmodel") == 6L && saved.getBoolean("reduce_adjust") && !saved.getBoolean("reduce_redistribute"), saved.toString());
        // substring(26) strips "[value] adjust_checkbox = " (8 + 15 + 3 characters). After the two
        // earliest values come: true as set, false on model 5, and true again on model 6.
        assertEquals(List.of("true", "false", "true"), shown.stream().filter(l -> l.startsWith("[value] adjust_checkbox = "))
                .map(l -> l.substring(26)).skip(2).collect(java.util.stream.Collectors.toList()));
    }
}
