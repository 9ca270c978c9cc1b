/*
 * Drives the currency conversion plugins through HostRunner and checks both the shown lines and
 * what ends up in Store. The tests cover saving a currency pair for a model, and the scheme list,
 * where rates are edited, a range is allotted and the scheme is enabled, disabled and deleted.
 * They also follow the conversion update list, which writes converted cells and a log, and the log
 * page's download. Some tests chain several runner runs over the same Store. Records saved by one
 * page are then read by the next.
 */
package kd.epm.eb.formplugin.currencyconvert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class CurrencyConvertSchemePluginTest {

    static final String DATA = "data:src/test/resources/runner/data/model.txt";

    /**
     * Clears Store so each run sees only the data files named in its own arguments.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void aCurrencyPairIsSavedOncePerModel() throws Exception {
        List<String> shown = run(CurrencyConvertSchemePlugin.class.getName(), "eb_currencyconvertscheme", "eb",
                "data:src/test/resources/runner/data/currency.txt", "modelId=1",
                "change:currencyraw=@bd_currency:51", "change:currencyrate=@bd_currency:52", "click:btnsave",
                "change:currencyrate=@bd_currency:53", "click:btnsave");
        // The second save is refused with an exception whose text says the conversion scheme
        // already exists. The page then closes, as the final line shows.
        assertTrue(shown.contains("[exception] click: 折算方案已存在。"), shown.toString());
        assertEquals("[close] eb_currencyconvertscheme", shown.get(shown.size() - 1));
        // After both saves, the second stored scheme has the number CNYEUR.
        assertEquals("CNYEUR", Store.find("eb_currencyconvertschem", null, null, 0).get(1).getString("number"));
    }

    /**
     * The list shows the model's scheme with its monthly rates; an edited rate is saved with its modifier; enabling asks for its
     * entity range first, then enables the scheme, which reopens enabled; its conversion runs from the update list and is logged.
     */
    @Test
    void theListShowsTheSchemeRates() throws Exception {
        Store.clear();
        // The first enable comes before any range has been allotted. The closed: event then
        // returns entity range rows 461 and 462 to the allot page's callback, and the save and
        // enable after it succeed.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(CurrencyConvertListPlugin.class.getName(),
                "eb_currencyconvert", "eb", "data:src/test/resources/runner/data/currency.txt", "model=1L",
                "change:entryentity[0].meanparities=0.1500", "item:btn_save", "item:btn_enable", "item:btn_allot",
                "closed:entity=records:eb_rangef7row:461,462", "item:btn_save", "item:btn_enable");
        // The budget date is built from local midnight in the system zone because the grid prints
        // the Date's default toString.
        assertTrue(shown.contains("[grid row] entryentity[1] {budgetdate=" + new java.util.Date(java.time.LocalDate.of(2026, 2, 1)
                .atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()) + ", meanparities=0.1410, addmeanparities=0.1405, endparities=0.1420}"), shown.toString());
        assertTrue(shown.contains("[success] 保存成功。"), shown.toString());
        kd.bos.dataentity.entity.DynamicObject rate = Store.byId("eb_currencyconvertschem", 61L).getDynamicObjectCollection("entryentity").get(0);
        // compareTo is used instead of equals so that the stored scale does not matter: 0.1500 and
        // 0.15 compare equal.
        assertEquals(0, new java.math.BigDecimal("0.15").compareTo(rate.getBigDecimal("meanparities")));
        assertEquals(1L, rate.getDynamicObject("endmodifier").getLong("id"));
        // This tip comes from the first btn_enable, made before the entity range was allotted. It
        // says the scheme's rates or range allocation are incomplete.
        assertTrue(shown.contains("[tip] 折算方案设置不完整，请检查汇率、应用范围分配。"), shown.toString());
        assertTrue(shown.contains("[success] 启用成功。"), shown.toString());
        // A new run with no data files still sees the scheme saved above, because Store was not
        // cleared in between. It opens enabled and shows the allotted entity E02.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(CurrencyConvertListPlugin.class.getName(), "eb_currencyconvert", "eb", "model=1L");
        assertTrue(shown.containsAll(List.of("[value] state = true", "[grid row] entry[1] {number=E02, name=Branch, currency=Yuan}")), shown.toString());
        Object update = Store.find("eb_currconvertupdate", null, null, 0).get(0).getPkValue();
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(CurrencyConvertUpdateListPlugin.class.getName(), "eb_currconvertupdate", "eb",
                "select:" + update, "item:barupdate");
        // After barupdate, the update record's status is "3".
        assertEquals("3", Store.byId("eb_currconvertupdate", update).getString("status"));
        // The converted USD cells are read back as entity, period and amount. Period M03 has no
        // rate, so it yields no cell and instead appears in the log.
        assertEquals(List.of("E01 FY2026.M01 150.00", "E02 FY2026.M02 70.50"), Store.find("shrek_cell", new kd.bos.orm.query.QFilter("Currency", "=", "USD"), "id", 0)
                .stream().map(c -> c.getString("Entity") + " " + c.getString("BudgetPeriod") + " " + c.get("FMONEY")).toList());
        kd.bos.dataentity.entity.DynamicObject log = Store.find("eb_currencyconvertlog", null, null, 0).get(0);
        assertTrue(log.getString("convertlog").contains("E01,A01,FY2026.M03: no rate"), log.getString("convertlog"));
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(CurrencyConvertLogPlugin.class.getName(), "eb_currencyconvertlog", "eb",
                "change:model=@epm_model:1", "select:" + log.getPkValue(), "item:download");
        assertTrue(shown.get(shown.size() - 1).startsWith("[client action] download "), shown.toString());
    }

    /** An enabled scheme is not deleted; disabled, it is deleted after the confirm and the list shows the other scheme. */
    @Test
    void anEnabledSchemeIsDeletedOnlyWhenDisabled() throws Exception {
        List<String> shown = run(CurrencyConvertListPlugin.class.getName(), "eb_currencyconvert", "eb", "data:src/test/resources/runner/data/currency.txt",
                "data:src/test/resources/runner/data/currency2.txt", "model=1L", "tree:62", "click:btn_delete", "item:btn_disable", "click:btn_delete", "confirm:Yes");
        assertTrue(shown.containsAll(List.of("[tip] 折算方案已启用，不允许删除。", "[success] 禁用成功。", "[success] 删除成功")), shown.toString());
        assertEquals(null, Store.byId("eb_currencyconvertschem", 62L));
        // Two lines after the delete message, the list shows the remaining scheme, whose rate
        // currency is 52.
        assertEquals("[value] currencyrate = 52", shown.get(shown.lastIndexOf("[success] 删除成功") + 2));
    }

    /** A rate edited and enabled straight away, without a save of its own, is kept by the enabling. */
    @Test
    void enablingKeepsTheRateEditedBeforeIt() throws Exception {
        // The rate is edited after the range is allotted and enabled with no btn_save in between.
        // The stored 0.15 and state true show that enabling saved the edit.
        List<String> shown = run(CurrencyConvertListPlugin.class.getName(), "eb_currencyconvert", "eb", "data:src/test/resources/runner/data/currency.txt",
                "model=1L", "item:btn_allot", "closed:entity=records:eb_rangef7row:461,462", "change:entryentity[0].meanparities=0.1500", "item:btn_enable");
        assertTrue(shown.contains("[success] 启用成功。"), shown.toString());
        kd.bos.dataentity.entity.DynamicObject scheme = Store.byId("eb_currencyconvertschem", 61L);
        assertEquals(0, new java.math.BigDecimal("0.15").compareTo(scheme.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("meanparities")));
        assertTrue(scheme.getBoolean("state"));
    }
}
