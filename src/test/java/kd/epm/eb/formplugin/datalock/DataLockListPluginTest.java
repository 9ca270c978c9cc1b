package kd.epm.eb.formplugin.datalock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import kd.epm.eb.formplugin.datalock.bgmdDataLock.BgmdDataLockListPlugin;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class DataLockListPluginTest {

    @Test
    void savingLocksNeedsTheModelAndEverySelection() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmdDataLockListPlugin.class.getName(),
                "bgmd_datalock", "bgmd", "data:src/test/resources/runner/p7/model.txt", "item:bar_save", "change:model=@epm_model:1",
                "change:businessmodel=@eb_businessmodel:81", "item:bar_save", "change:dimensionview=@epm_dimensionview:85",
                "change:period=@epm_budgetperiodmembertree:82", "change:version=@epm_versionmembertree:72",
                "change:datatype=@epm_datatypemembertree:83", "item:bar_save", "change:audittrail=@epm_audittrialmembertree:84", "item:bar_save");
        List<String> tips = shown.stream().filter(l -> l.startsWith("[tip]") || l.startsWith("[success]")).toList();
        assertEquals(List.of("[tip] 请先选择体系", "[tip] 请选择视图。", "[tip] 请选择线索。", "[success] 保存成功，数据无变化。"), tips, shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
    }

    /** Locking January of Head office locks only that row; saved, a refresh shows it again from the stored locks. */
    @Test
    void aLockedPeriodIsSavedAndShownAgain() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BgmdDataLockListPlugin.class.getName(),
                "bgmd_datalock", "bgmd", "data:src/test/resources/runner/p7/model.txt", "model=1L", "businessmodel=81L",
                "change:dimensionview=@epm_dimensionview:85", "change:period=@epm_budgetperiodmembertree:82", "change:version=@epm_versionmembertree:72",
                "change:datatype=@epm_datatypemembertree:83", "change:audittrail=@epm_audittrialmembertree:84", "link:m_m01=2", "item:bar_save", "item:bar_refresh");
        assertTrue(shown.contains("[success] 保存成功"), shown.toString());
        List<String> january = shown.subList(shown.indexOf("[event] item:bar_refresh"), shown.size()).stream()
                .filter(l -> l.startsWith("[grid row]")).map(l -> l.replaceAll(".*number=(\\w+).*m_m01=(\\w+).*", "$1=$2")).toList();
        assertEquals(List.of("Entity=false", "G01=false", "E01=true", "E02=false"), january);
        assertEquals(List.of("E01|m_m01"), Store.find("eb_bgmddatalock", null, null, 0).stream().map(l -> l.getString("entity") + "|" + l.getString("periodkey")).toList());
    }

    /** Locking January and February of Head office, and Q1 of Branch (its three months with it), is saved and shown again; unlocking Q1 removes those. */
    @Test
    void dataLockListLocksAndUnlocksPeriods() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataLockListPlugin.class.getName(),
                "eb_datalocklist", "bgm", "data:src/test/resources/runner/p7/datalock.txt", "model=6L", "item:bar_save",
                "change:year=@epm_yearmembertree:631", "change:currency=@epm_currencymembertree:632", "change:version=@epm_versionmembertree:633",
                "link:m_m01=0", "link:m_m02=0", "link:m_q1=1", "item:bar_save", "item:bar_refresh");
        assertEquals("[tip] 请选择财年。", shown.get(shown.indexOf("[event] item:bar_save") + 1));
        assertEquals(List.of("E01|FY2026|CNY|BUDGET|m_m01", "E01|FY2026|CNY|BUDGET|m_m02", "E02|FY2026|CNY|BUDGET|m_m01", "E02|FY2026|CNY|BUDGET|m_m02",
                "E02|FY2026|CNY|BUDGET|m_m03", "E02|FY2026|CNY|BUDGET|m_q1"), locks());
        List<String> rows = shown.subList(shown.lastIndexOf("[event] item:bar_refresh"), shown.size()).stream().filter(l -> l.startsWith("[grid row]")).toList();
        assertTrue(rows.get(0).contains("m_q1=false, m_m01=true, m_m02=true, m_m03=false") && rows.get(1).contains("m_q1=true, m_m01=true"), rows.toString());
        new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(DataLockListPlugin.class.getName(), "eb_datalocklist", "bgm", "model=6L",
                "link:m_q1=1", "item:bar_save");
        assertEquals(List.of("E01|FY2026|CNY|BUDGET|m_m01", "E01|FY2026|CNY|BUDGET|m_m02"), locks());
    }

    static List<String> locks() {
        return Store.find("eb_datalock", null, null, 0).stream().map(l -> String.join("|", l.getString("entity"), l.getString("year"), l.getString("currency"),
                l.getString("version"), l.getString("period"))).sorted().toList();
    }
}
