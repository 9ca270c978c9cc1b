package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase3.DataLockEntityPlugin3;
import org.junit.jupiter.api.Test;

/** The lock case page (its entity lock grid and its case plug-in, as the form lists them) saving a case's locks. */
class DataLockCasePluginTest {

    static List<String> run(String... data) throws Exception {
        Store.clear();
        List<String> args = new ArrayList<>(List.of(DataLockEntityPlugin3.class.getName() + "+" + DataLockCasePlugin.class.getName(),
                "bgmd_datalockcaselist", "bgm", "model=1L", "data:src/test/resources/runner/p7/model.txt"));
        args.addAll(List.of(data));
        args.add("item:barsave");
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    /** The default case opens with its stored lock (group G01 for FY2026); saving it locks the case's range. */
    @Test
    void aSavedCaseLocksItsRange() throws Exception {
        List<String> shown = run("data:src/test/resources/runner/p7/lockcase.txt");
        assertTrue(shown.contains("[value] casename = Case 1"), shown.toString());
        List<Map<String, Object>> rules = new ArrayList<>();
        Store.find("bgmd_datalockrule", null, null, 0).forEach(r -> {
            Map<String, Object> rule = new TreeMap<>(r.getValues());
            rule.remove("id");
            rules.add(rule);
        });
        assertEquals(List.of(Map.of("case", 651L, "bizmodel", 81L, "period", "FY2026", "BudgetPeriod", "FY2026", "Version", "BUDGET",
                "DataType", "Budget", "AuditTrail", "EntityInput", "Entity", "E01,E02,G01")), rules);
    }

    @Test
    void withoutASavedCaseNothingIsLocked() throws Exception {
        List<String> shown = run();
        assertTrue(shown.contains("[tip] 请先保存数据锁定方案再点击查询。"), shown.toString());
        assertTrue(Store.find("bgmd_datalockrule", null, null, 0).isEmpty());
    }
}
