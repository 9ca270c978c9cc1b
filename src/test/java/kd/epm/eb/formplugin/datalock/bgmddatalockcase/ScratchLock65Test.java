package kd.epm.eb.formplugin.datalock.bgmddatalockcase;
import java.util.List;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;
class ScratchLock65Test {
    @Test
    void other() throws Exception {
        List<String> shown = DataLockCasePluginTest.run(List.of("fy2027_q1=3", "fy2027_q2=0", "fy2026=1", "fy2027=3"), "data:/tmp/h70/lock3.txt");
        shown.stream().filter(l -> !l.startsWith("[visible]") && !l.startsWith("[enable]")).forEach(System.out::println);
        Store.find("bgmd_datalockcasedetail", null, null, 0).forEach(r -> System.out.println("DETAIL " + r.getValues()));
        Store.find("bgmd_datalockrule", null, null, 0).forEach(r -> System.out.println("RULE " + r.getValues()));
    }
}
