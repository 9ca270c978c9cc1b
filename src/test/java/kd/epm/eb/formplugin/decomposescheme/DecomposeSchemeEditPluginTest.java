package kd.epm.eb.formplugin.decomposescheme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 47: a new split scheme on the user's model; a step is added only once number, name and business model are set. */
class DecomposeSchemeEditPluginTest {

    @Test
    void addStepChecksTheBaseInfoThenOpensTheFirstStep() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                DecomposeSchemeEditPlugin.class.getName(), "eb_decomposescheme", "eb", "data:src/test/resources/runner/pS/rulemodel.txt",
                "item:addstep", "change:number=DS01", "change:name=ml:Split 1", "item:addstep",
                "change:bizctrlrange=@eb_businessmodel:5", "item:addstep");
        assertTrue(shown.contains("[value] model = 1"), shown.toString());
        assertTrue(shown.contains("[tip] 请填写编码") && shown.contains("[tip] 请选择业务模型。"), shown.toString());
        String last = shown.get(shown.size() - 1);
        assertTrue(last.startsWith("[show form]") && last.contains("formId=eb_decpstepform") && last.contains("{number=step1}"), shown.toString());
    }

    @Test
    void aSchemeIsSavedWithItsTwoStepsOnceEachContinuedRowHasItsNextStep() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                DecomposeSchemeEditPlugin.class.getName(), "eb_decomposescheme", "eb", "data:src/test/resources/runner/pS/model.txt",
                "data:src/test/resources/runner/p5/splitscheme.txt", "change:number=DS01", "change:name=ml:Split1", "change:bizctrlrange=@eb_businessmodel:5",
                "item:addstep", "closed:NewDecpStepForm={number=step1,name=Step1}", "tab:tabap=step1",
                "change:entryentity[0].orderorg=@epm_entitymembertree:101", "change:entryentity[1].orderorg=@epm_entitymembertree:101",
                "change:entryentity[0].decomposeorg=@epm_entitymembertree:102", "change:entryentity[0].decomposepersons=[@bos_user:1]",
                "change:entryentity[0].hasnextstep=true", "change:entryentity[1].decomposeorg=@epm_entitymembertree:103",
                "change:entryentity[1].decomposepersons=[@bos_user:2]", "item:addstep", "closed:NewDecpStepForm={number=step2,name=Step2}",
                "tab:tabap=step2", "op:save", "change:entryentity[0].orderorg=@epm_entitymembertree:102",
                "change:entryentity[0].decomposeorg=@epm_entitymembertree:104", "change:entryentity[0].decomposepersons=[@bos_user:2]", "op:save");
        // E01 goes on to a next step that has no row of it yet
        assertTrue(shown.contains("[tip] 步骤：Step1 第1行未设置后续分解步骤"), shown.toString());
        String saved = shown.stream().filter(l -> l.startsWith("[saved] eb_decomposescheme ")).findFirst().orElse(null);
        assertTrue(saved != null, shown.toString());
        kd.bos.dataentity.entity.DynamicObject scheme = Store.byId("eb_decomposescheme", saved.substring(saved.lastIndexOf(' ') + 1));
        assertTrue("DS01".equals(scheme.getString("number")) && scheme.getLong("releaseorg") == 101L, scheme.toString());
        kd.epm.eb.common.applybill.DecpStepManager steps = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(
                scheme.getString("rowsdata"), kd.epm.eb.common.applybill.DecpStepManager.class);
        assertTrue(steps.size() == 2 && steps.getStepDataByIndex(0).getRowDataList().size() == 2, scheme.getString("rowsdata"));
        kd.epm.eb.common.applybill.DecpRowData row = steps.getStepDataByIndex(1).getRowDataList().get(0);
        assertTrue(row.getOrderOrgId() == 102L && row.getDecpOrgId() == 104L && List.of(2L).equals(row.getChargePersonsId()), scheme.getString("rowsdata"));
    }
}
