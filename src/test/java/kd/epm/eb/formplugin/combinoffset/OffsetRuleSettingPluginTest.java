package kd.epm.eb.formplugin.combinoffset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class OffsetRuleSettingPluginTest {

    @Test
    void aRuleWithAMergeOrgAndAccountsOnBothSidesIsSaved() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(OffsetRuleSettingPlugin.class.getName(),
                "eb_offsetrule", "eb", "data:src/test/resources/runner/p7/model.txt", "KEY_MODEL_ID=1", "KEY_BUSMODEL_ID=81", "operation=add",
                "item:btn_save", "change:entityview=@epm_dimensionview:85", "change:treeentryentity[0].enable=true", "change:varhandle=str:1",
                "change:checkunilateral=false", "change:entryentitysend[0].sendnumber=A01", "change:entryentitysend[0].sendaccountid=202",
                "item:btn_save", "change:entryentityrecv[0].acceptnumber=A01", "change:entryentityrecv[0].acceptaccountid=202", "item:btn_save");
        List<String> tips = shown.stream().filter(l -> l.startsWith("[tip]") || l.startsWith("[success]") || l.startsWith("[failed]")).toList();
        assertEquals(List.of("[tip] 未启用合并范围组织，请至少启用一个。", "[tip] 差异处理为取大或取小时，发送方科目和接收方科目不允许为空。",
                "[success] 保存成功。"), tips, shown.toString());
        List<DynamicObject> rules = Store.find("eb_offsetrule", null, null, 0);
        assertEquals(1, rules.size());
        // the merge range holds the ticked group row's organisation
        assertEquals(101L, rules.get(0).getDynamicObjectCollection("orgs").get(0).getLong("org"), rules.get(0).toString());
    }
}
