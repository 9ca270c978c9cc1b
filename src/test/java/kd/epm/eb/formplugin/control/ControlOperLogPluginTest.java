/*
 * Drives the control operation log page eb_bgcontroloperlog through HostRunner: a bill type is
 * chosen in combill, bill numbers are typed into txtbills, and operation buttons are clicked in
 * turn. The tests then check the runner's lines and the balance, record and log rows in Store.
 * Every test clears Store first; the second run in the first test does not, and loads no data
 * files, so it acts on what the first run left.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * The control operation log acting on the bills typed into it (control/operlog.txt): BO002 returned (its execution record gone,
 * Branch's execution given back), BO001 closed (its occupation released) and reopened, BO003 occupied (60 of Branch's 80), its
 * execution then BEYOND (the failed bill downloaded);
 * each writes a log row the list shows; no bill typed → the page's tip.
 */
class ControlOperLogPluginTest {

    @Test
    void actsOnTheTypedBillsAndLogsThem() throws Exception {
        Store.clear();
        // Events run in order: the first btnclose comes before any bill is typed, and every later
        // click acts on the bills typed just before it.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ControlOperLogPlugin.class.getName(),
                "eb_bgcontroloperlog", "eb", "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/control/operlog.txt",
                "basedata:controllogs=eb_bgcontroloperlog", "change:combill=er_dailyreimbursebill", "click:btnclose",
                "code:txtbills=BO002", "click:btnreturn", "code:txtbills=BO001", "click:btnclose", "code:txtbills=BO003", "click:btnoccupation",
                "click:btnexecute", "confirm:Yes");
        // This tip comes from that first btnclose with txtbills still empty.
        assertTrue(shown.contains("[tip] 请输入业务单据编码，以“,”分隔。"), shown.toString());
        assertTrue(shown.contains("[success] 扣减操作完成的单据：BO003。"), shown.toString());
        // executing it too is BEYOND (20 left): the confirm's Yes downloads the failed bills
        assertTrue(shown.contains("[confirm] 存在操作失败的单据，是否下载？"), shown.toString());
        // The last line is the download client action; stripping its prefix leaves the key under
        // which the common temp file cache holds the failed-bills file.
        String url = shown.get(shown.size() - 1).replace("[client action] download ", "");
        assertEquals("BO003扣减预算失败，“BEYOND”。", new String(kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url).readAllBytes()));
        assertNull(Store.byId("eb_bgcontrolrecord", 5322L));
        // BigDecimal.equals also compares scale, so the expected values need two decimals: "0"
        // would not equal "0.00".
        assertEquals(new BigDecimal("0.00"), Store.byId("eb_bgbalance", 5311L).getBigDecimal("occupation"));
        assertEquals(new BigDecimal("0.00"), Store.byId("eb_bgbalance", 5312L).getBigDecimal("execute"));
        assertEquals(new BigDecimal("60.00"), Store.byId("eb_bgbalance", 5312L).getBigDecimal("occupation"));
        // Leaving out log 5331, which comes from the data file, keeps only the four rows this run
        // wrote: one each from the return and the close, then two from BO003's occupation and its
        // failed execution.
        assertEquals(List.of("userReturn", "userClose", "userRequest", "userRequest"), Store.find("eb_bgcontroloperlog", new QFilter("id", "!=", 5331L), null, 0)
                .stream().map(log -> log.getString("operation")).collect(java.util.stream.Collectors.toList()));

        // With no Store.clear, this run works on the first run's balances; the reopenbudget:
        // prefix on BO001 makes btnclose reopen the bill's occupation, not close it.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ControlOperLogPlugin.class.getName(),
                "eb_bgcontroloperlog", "eb", "basedata:controllogs=eb_bgcontroloperlog", "change:combill=er_dailyreimbursebill",
                "code:txtbills=reopenbudget:BO001", "click:btnclose", "searchenter:searchap=BO001");
        assertEquals(new BigDecimal("100.00"), Store.byId("eb_bgbalance", 5311L).getBigDecimal("occupation"));
        // Starting the sublist at the search event drops the list rows shown before the search.
        List<String> listed = shown.subList(shown.indexOf("[event] searchenter:searchap=BO001"), shown.size());
        List<String> rows = listed.stream().filter(l -> l.startsWith("[list row] controllogs ") && l.contains("billnumber=BO001")).collect(java.util.stream.Collectors.toList());
        // Three BO001 rows: 5331 from the data file, the first run's close and this run's reopen.
        assertEquals(3, rows.size(), shown.toString());
        assertTrue(rows.get(2).contains("{id=5331,"), rows.toString()); // newest first (the page's createdate desc): the data file's May log last
    }

    /** control/operlogtrip.txt: trip bills TR001 and BO001 occupied; closing the expense bill BO001 leaves the trip bill BO001's occupation. */
    @Test
    void closesOnlyTheBillOfTheChosenType() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ControlOperLogPlugin.class.getName(),
                "eb_bgcontroloperlog", "eb", "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/control/operlog.txt",
                "data:src/test/resources/runner/control/operlogtrip.txt", "basedata:controllogs=eb_bgcontroloperlog", "change:combill=er_tripreimbursebill",
                "code:txtbills=TR001,BO001", "click:btnoccupation", "change:combill=er_dailyreimbursebill", "code:txtbills=BO001", "click:btnclose");
        // Typed as TR001,BO001, the bills are reported as BO001,TR001.
        assertTrue(shown.contains("[success] 扣减操作完成的单据：BO001,TR001。"), shown.toString());
        // 15.00 stays on balance 5311 because the close under er_dailyreimbursebill leaves the
        // trip bill BO001's occupation.
        assertEquals(new BigDecimal("15.00"), Store.byId("eb_bgbalance", 5311L).getBigDecimal("occupation"));
    }

    /** control/checkexec.txt: BO004 and BO005 executed with occupation left are listed (BO006 only occupied); BO004's closed: released, logged. */
    @Test
    void closesTheOccupationLeftOfAnExecutedBill() throws Exception {
        Store.clear();
        // btncheckexecute fills entryentity with executed bills that still hold occupation; row 0
        // is then selected for btncloseexecute.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ControlOperLogPlugin.class.getName(),
                "eb_bgcontroloperlog", "eb", "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/control/checkexec.txt",
                "basedata:controllogs=eb_bgcontroloperlog", "click:btncheckexecute", "rows:entryentity=0", "click:btncloseexecute");
        // Two rows, BO004 and BO005; BO006 is not listed because it was only occupied.
        assertEquals(2, shown.stream().filter(l -> l.startsWith("[grid row] entryentity")).count(), shown.toString());
        assertTrue(shown.contains("[success] 关闭操作完成的单据：BO004。"), shown.toString());
        assertEquals(new BigDecimal("0.00"), Store.byId("eb_bgbalance", 5341L).getBigDecimal("occupation"));
        // Balance 5342 keeps its 60.00, since only the selected row's bill is closed.
        assertEquals(new BigDecimal("60.00"), Store.byId("eb_bgbalance", 5342L).getBigDecimal("occupation"));
        // The close writes the only log row; listing the executed bills writes none.
        assertEquals(List.of("BO004 userClose"), Store.find("eb_bgcontroloperlog", null, null, 0).stream()
                .map(log -> log.getString("billnumber") + " " + log.getString("operation")).collect(java.util.stream.Collectors.toList()));
    }

    /** The link of BO001's log row opens its detail log (two lines: the check result and the rules), each type clicked shows its detail. */
    @Test
    void showsTheDetailLogOfALogRow() throws Exception {
        Store.clear();
        // select:5331 picks the row whose billnumber link opens the detail child on form
        // eb_bgcontrollogdetailnew; the two clicks then ask for the rule detail and the control
        // result.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ControlOperLogPlugin.class.getName(),
                "eb_bgcontroloperlog", "eb", "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/control/operlog.txt",
                "basedata:controllogs=eb_bgcontroloperlog", "change:combill=er_dailyreimbursebill", "select:5331", "link:billnumber",
                "child:" + ControlOperLogDetailNewPlugin.class.getName() + "@eb_bgcontrollogdetailnew", "click:controlrule", "click:P_CONTROLRESULT", "back:");
        // Both detail lines reach the client as one flexpanelap metadata line.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[control metadata] flexpanelap [") && l.contains("Control result, Check, Result, BO001: 100.00 of "
                + "Head office occupied, 900.00 left., Control setting, Control rule, Rule, rigid, Rule R01")), shown.toString());
        // The controlrule click opens eb_bgcommonshowlist with a single data row: the rule's
        // members, then its period type and rigidity.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] FormShowParameter{formId=eb_bgcommonshowlist") && l.contains("detailtypetitle=Rule")
                && l.contains("\"datas\":[[\"Head office, Account 202\",\"MONTH, rigid\"]]")), shown.toString());
        // The P_CONTROLRESULT click is last, so its form's customParams end the shown lines.
        assertTrue(shown.get(shown.size() - 1).endsWith("customParams={detailmessage=BO001: 100.00 of Head office occupied, 900.00 left.}"), shown.toString());
    }
}
