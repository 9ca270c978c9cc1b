package kd.epm.eb.formplugin.controlParamsSetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The approval parameters of a model, opened through the runner: turning adjustment off clears the fields that depend on it. */
class BgmApproveParamBg010Test {

    @Test
    void adjustOffClearsItsFields() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmApproveParamBg010.class.getName(),
                "eb_param_bg010", "eb", "model=1L", "change:adjust=false", "change:adjust=true");
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[control data] adjustcolor_show") && l.contains("#FF0000")), shown.toString());
        int off = shown.indexOf("[event] change:adjust=false");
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
        assertEquals("eb_param_bg010", params.get(0).getString("type"));
        assertEquals("#00FF00", params.get(0).getString("adjustcolor"));
        assertEquals(Boolean.TRUE, params.get(0).get("adjustleaf"));
    }

    /**
     * The control parameters of the first bill (ParamterControlPlugin): the permitted organisations of the org structure as
     * rows; showing balances set for the head office is set for its branches, saved as the office's parameter of the bill,
     * and shown again when the page opens anew.
     */
    @Test
    void aParameterSetForAnOrganisationIsSavedForTheBill() throws Exception {
        Store.clear();
        String[] open = {kd.epm.eb.formplugin.paramter.ParamterControlPlugin.class.getName(), "eb_parametercontrolset", "eb",
                "data:src/test/resources/runner/p5/controlprocess.txt", "data:src/test/resources/runner/p6/paramorgs.txt"};
        List<String> args = new java.util.ArrayList<>(List.of(open));
        args.addAll(List.of("rows:treeentryentity=0", "change:treeentryentity[0].showebbalance=true"));
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]") || l.startsWith("[exception]")), shown.toString());
        assertTrue(shown.contains("[grid row] treeentryentity[2] {orgid=1003, name=Branch South, orgnumber=O03, longnumber=O01!O03, parent=1001, "
                + "showebbalance=true, showcheckmempermission=false, showbeyondmessage=false}"), shown.toString());
        List<kd.bos.dataentity.entity.DynamicObject> params = Store.find("eb_controlparameter", null, null, 0);
        assertEquals(1, params.size());
        assertEquals(1001L, params.get(0).getLong("org"));
        assertEquals(12L, params.get(0).getLong("bill"));
        assertEquals(Boolean.TRUE, params.get(0).get("showebbalance"));

        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(open);
        assertTrue(shown.contains("[grid row] treeentryentity[1] {orgid=1002, name=Branch North, orgnumber=O02, longnumber=O01!O02, parent=1001, "
                + "showebbalance=true, showcheckmempermission=false, showbeyondmessage=false}"), shown.toString());
    }
}
