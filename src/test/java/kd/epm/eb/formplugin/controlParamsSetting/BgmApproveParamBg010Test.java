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
}
