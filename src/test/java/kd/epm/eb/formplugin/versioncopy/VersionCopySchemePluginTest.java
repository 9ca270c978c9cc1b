package kd.epm.eb.formplugin.versioncopy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class VersionCopySchemePluginTest {

    @Test
    void aNewSchemeGetsThePresetDimensionsAndANumberFromTwoDifferentVersions() throws Exception {
        Store.clear();
        // The target is picked first as 71, the same as the source, which must be refused. It is
        // then picked as 72, which is accepted and numbers the scheme.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(VersionCopySchemePlugin.class.getName(),
                "eb_versioncopyscheme", "eb", "data:src/test/resources/runner/data/model.txt", "model=1",
                "change:srcversion=@epm_versionmembertree:71", "change:tarversion=@epm_versionmembertree:71", "change:tarversion=@epm_versionmembertree:72");
        // The preset dimensions fill rows 0 and 1, and row 1 cannot be edited.
        assertTrue(shown.containsAll(List.of("[value] dim[0] = 12", "[value] dim[1] = 11", "[enable] false: dim (row 1)")), shown.toString());
        assertTrue(shown.contains("[tip] 目标版本和源版本不允许相同。"), shown.toString());
        // The number is made of the source and target version numbers and a three-digit sequence,
        // and it must be the last value set.
        assertEquals("[value] schemenum = ACTUAL-copy-BUDGET-001", shown.get(shown.size() - 1));
    }

    /** Executing the scheme clears the target version's cells in its range and copies the source version's cells there, and marks the scheme as run. */
    @Test
    void executeCopiesTheSourceVersionOverTheTarget() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(VersionCopyExecutePlugin.class.getName(),
                "eb_executeversioncopy", "eb", "data:src/test/resources/runner/data/versioncopy.txt", "pkid=691L", "click:execute", "confirm:Yes");
        assertTrue(shown.contains("[confirm] 目标维度组合下已存在数据，继续执行将覆盖已有数据，请确认。"), shown.toString());
        List<String> budget = Store.find("shrek_cell", null, "id", 0).stream().filter(c -> "BUDGET".equals(c.getString("Version")))
                .map(c -> c.getString("Entity") + "=" + c.get("FMONEY")).collect(java.util.stream.Collectors.toList());
        // After the copy, BUDGET holds exactly the source's cells: E01 at 100.00 and E02 at 70.00.
        assertEquals(List.of("E01=100.00", "E02=70.00"), budget);
        assertEquals("4", Store.find("eb_versioncopyrecord", null, null, 0).get(0).getString("status"));
        kd.bos.dataentity.entity.DynamicObject scheme = Store.byId("eb_versioncopyscheme", 691L); // marked as run, the rest of it kept
        // Only billstatus changes, to "1". The number and the target version must stay as they
        // were saved.
        assertEquals(List.of("VC01", "1", "632"), List.of(scheme.getString("schemenum"), scheme.getString("billstatus"), String.valueOf(scheme.getLong("tarversion"))));
    }

    /**
     * Lock rows as the lock page keeps them (FY2026 with month bits; Head office's January in the target version BUDGET): a copy of
     * the year (VC01) or of January (VC03) is refused, nothing copied; one of February (VC04) runs.
     */
    @Test
    void executeIntoALockedMonthIsRefused() throws Exception {
        for (String pkid : List.of("691L", "693L", "694L")) {
            // Cleared on each pass, so a copy that ran for one scheme cannot leak into the next
            // one's check.
            Store.clear();
            List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(VersionCopyExecutePlugin.class.getName(), "eb_executeversioncopy", "eb",
                    "data:src/test/resources/runner/data/versioncopy.txt", "data:src/test/resources/runner/data/copylock.txt", "pkid=" + pkid, "click:execute", "confirm:Yes");
            // Only VC04 (694L), a copy of February, may run. VC01 and VC03 touch the locked
            // January.
            boolean refused = !"694L".equals(pkid);
            assertEquals(refused, shown.contains("[exception] click: 方案范围内数据已被锁定，不允许进行复制。"), shown.toString());
            List<String> budget = Store.find("shrek_cell", null, "id", 0).stream().filter(c -> "BUDGET".equals(c.getString("Version")))
                    .map(c -> c.getString("Entity") + "/" + c.getString("BudgetPeriod") + "=" + c.get("FMONEY")).sorted().collect(java.util.stream.Collectors.toList());
            // A refused copy leaves BUDGET untouched, with only E02's 5.00 for the year. VC04 adds
            // E01's February cell at 40.00 and keeps E02's cell.
            assertEquals(refused ? List.of("E02/FY2026=5.00") : List.of("E01/FY2026.M02=40.00", "E02/FY2026=5.00"), budget, pkid);
        }
    }

    /** The data-effective scheme VC02 run from the validation page for the organisation picked there: only its cells are copied. */
    @Test
    void theValidationPageCopiesThePickedOrganisation() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(VersionDataValidationPlugin.class.getName(),
                "eb_versiondatavalidation", "eb", "data:src/test/resources/runner/data/versioncopy.txt", "data:src/test/resources/runner/data/versionvalid.txt",
                "filter:model.name,businessmodel.id,scheme.schemename", "item:execute", "closed:org=rows:613", "child:" + VersionCopyExecutePlugin.class.getName(),
                "confirm:Yes", "progress:progressbarap", "back:");
        assertTrue(shown.contains("[confirm] 目标维度组合下已存在数据，继续执行将覆盖已有数据，请确认。"), shown.toString());
        assertTrue(shown.contains("[success] 数据生效执行成功。"), shown.toString());
        List<String> budget = Store.find("shrek_cell", null, "id", 0).stream().filter(c -> "BUDGET".equals(c.getString("Version")))
                .map(c -> c.getString("Entity") + "=" + c.get("FMONEY")).collect(java.util.stream.Collectors.toList());
        // Only E02 appears, so the organisation that was not picked got nothing copied.
        assertEquals(List.of("E02=70.00"), budget);
    }

    /** Two organisations picked on the validation page: each is found in the scheme's org view by its member id, and both are copied. */
    @Test
    void theValidationPageCopiesTwoPickedOrganisations() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(VersionDataValidationPlugin.class.getName(),
                "eb_versiondatavalidation", "eb", "data:src/test/resources/runner/data/versioncopy.txt", "data:src/test/resources/runner/data/versionvalid.txt",
                "filter:model.name,businessmodel.id,scheme.schemename", "item:execute", "closed:org=rows:612,613", "child:" + VersionCopyExecutePlugin.class.getName(),
                "confirm:Yes", "progress:progressbarap", "back:");
        assertTrue(shown.contains("[success] 数据生效执行成功。"), shown.toString());
        List<String> budget = Store.find("shrek_cell", null, "id", 0).stream().filter(c -> "BUDGET".equals(c.getString("Version")))
                .map(c -> c.getString("Entity") + "=" + c.get("FMONEY")).collect(java.util.stream.Collectors.toList());
        assertEquals(List.of("E01=100.00", "E02=70.00"), budget);
    }

    /** E01 and its sibling E011, whose long number starts with E01's, picked together: E011 is no child of E01, both are copied. */
    @Test
    void theValidationPageCopiesASiblingWhoseLongNumberStartsWithTheOthers() throws Exception {
        Store.clear();
        new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(VersionDataValidationPlugin.class.getName(),
                "eb_versiondatavalidation", "eb", "data:src/test/resources/runner/data/versioncopy.txt", "data:src/test/resources/runner/data/versionvalid.txt",
                "data:src/test/resources/runner/data/versionvalidsib.txt", "filter:model.name,businessmodel.id,scheme.schemename", "item:execute",
                "closed:org=rows:612,614", "child:" + VersionCopyExecutePlugin.class.getName(), "progress:progressbarap", "back:");
        List<String> budget = Store.find("shrek_cell", null, "id", 0).stream().filter(c -> "BUDGET".equals(c.getString("Version")))
                .map(c -> c.getString("Entity") + "=" + c.get("FMONEY")).sorted().collect(java.util.stream.Collectors.toList());
        // Sorted as text, "E011=" comes before "E01=" because '1' sorts before '='. E02 keeps its
        // 5.00 because it was not picked.
        assertEquals(List.of("E011=30.00", "E01=100.00", "E02=5.00"), budget);
    }
}
