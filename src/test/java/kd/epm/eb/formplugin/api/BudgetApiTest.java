package kd.epm.eb.formplugin.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The budget web APIs, called through the runner as the host calls a web-API plug-in, on two balances of the control stand-in. */
class BudgetApiTest {

    /**
     * Each "data:" argument is a file the runner loads into the store before the call.
     */
    static final String MODEL = "data:src/test/resources/runner/shared/model.txt";
    static final String BALANCES = "data:src/test/resources/runner/control/balance.txt";
    static final String FLEX = "data:src/test/resources/runner/control/flexbalance.txt";
    /**
     * The %s is the amount of the second row, on E02. The first row always occupies 300 on E01.
     */
    static final String ROWS = "data=[{\"billno\":\"B001\",\"entryid\":\"1\",\"Entity\":\"E01\",\"Account\":\"A01\",\"amount\":\"300\"},"
            + "{\"billno\":\"B001\",\"entryid\":\"2\",\"Entity\":\"E02\",\"Account\":\"A01\",\"amount\":\"%s\"}]";

    /**
     * Only the last printed line, the API's result, is returned. The store is not cleared here, so
     * a call made without Store.clear() sees the writes of the earlier calls in the same test.
     */
    static String result(String... args) throws Exception {
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
        return shown.get(shown.size() - 1);
    }

    /**
     * compareTo is used on these amounts because BigDecimal.equals would also compare scale, and
     * 400 would not equal 400.00.
     */
    static BigDecimal occupied(long balanceId) {
        return Store.byId("eb_bgbalance", balanceId).getBigDecimal("occupation");
    }

    @Test
    void occupyWithinTheBalancesPassesAndRecordsEachRow() throws Exception {
        Store.clear();
        // Balance 901 already holds 100 occupied, so adding 300 gives 400. Balance 902 starts at
        // 0.
        String shown = result(BudgetOccupyApi.class.getName(), "eb_api", "eb", MODEL, BALANCES, String.format(ROWS, "50"), "upstreamId=U1");
        assertTrue(shown.contains("success=true") && shown.contains("data=PASS"), shown);
        assertEquals(0, new BigDecimal("400").compareTo(occupied(901)));
        assertEquals(0, new BigDecimal("50").compareTo(occupied(902)));
        // One control record is kept per row of the bill.
        assertEquals(2, Store.find("eb_bgcontrolrecord", new QFilter("bizid", "=", "B001"), null, 0).size());
    }

    @Test
    void occupyBeyondABalanceFailsAndRecordsNothing() throws Exception {
        Store.clear();
        // Only the E02 row exceeds its balance, yet the E01 row is not applied either. Balance 901
        // stays at its 100 and no record is written.
        String shown = result(BudgetOccupyApi.class.getName(), "eb_api", "eb", MODEL, BALANCES, String.format(ROWS, "90"));
        assertTrue(shown.contains("getSuccess=false") && shown.contains("getMessage=BEYOND"), shown);
        assertEquals(0, new BigDecimal("100").compareTo(occupied(901)));
        assertEquals(0, Store.find("eb_bgcontrolrecord", new QFilter("bizid", "=", "B001"), null, 0).size());
        // with a control coefficient below 1 only the budget's share is available (200 x 0.50 - 20 = 80)
        Store.clear();
        shown = result(BudgetOccupyApi.class.getName(), "eb_api", "eb", MODEL, FLEX, String.format(ROWS, "90"));
        assertTrue(shown.contains("getMessage=BEYOND"), shown);
        Store.clear();
        // 80 is exactly the available share, so it passes, and balance 932 goes from 20 to 100
        // occupied.
        shown = result(BudgetOccupyApi.class.getName(), "eb_api", "eb", MODEL, FLEX, String.format(ROWS, "80"));
        assertTrue(shown.contains("data=PASS"), shown);
        assertEquals(0, new BigDecimal("100").compareTo(occupied(932)));
    }

    /** The balance queries by dimension members: the monthly balances of each row, and the totals by member key. */
    @Test
    void balancesAreQueriedByDimensionMembers() throws Exception {
        Store.clear();
        String shown = result(QueryBudgetBalanceApi.class.getName(), "eb_api", "eb", MODEL, FLEX, "modelId=1",
                "members=[{\"Entity\":\"E01\",\"Account\":\"A01\"},{\"Entity\":\"E02\",\"Account\":\"A01\"}]");
        assertTrue(shown.contains("getSuccess=true") && shown.contains("\"coefficient\":0.90,\"id\":931}")
                && shown.contains("\"balance\":750.00}") && shown.contains("\"balance\":80.00}"), shown);
        String totals = "members=[{\"Entity\":\"E01\",\"Account\":\"A01\",\"BudgetPeriod\":\"FY2026.M05\"},"
                + "{\"Entity\":\"E02\",\"Account\":\"A01\",\"BudgetPeriod\":\"FY2026.M05\"}]";
        Store.clear();
        shown = result(QueryTotalBalanceApi.class.getName(), "eb_api", "eb", MODEL, FLEX, "modelId=1", totals);
        // Totals are keyed by the row's member numbers joined with "!", in the order the row gives
        // them.
        assertTrue(shown.contains("getData={\"E01!A01\":2000.00,\"E02!A01\":400.00}"), shown);
        // a May cell of 1200 written over 1000: the year-gross balance moves by 200 (3200 x 0.80 - 400), the monthly one takes the cell
        Store.clear();
        String written = "data:src/test/resources/runner/control/flexwritten.txt";
        shown = result(QueryTotalBalanceApi.class.getName(), "eb_api", "eb", MODEL, FLEX, written, "modelId=1", totals);
        // 2000 + 200 x 0.80 = 2160. E02 has no write, so it is unchanged.
        assertTrue(shown.contains("getData={\"E01!A01\":2160.00,\"E02!A01\":400.00}"), shown);
        Store.clear();
        shown = result(QueryBudgetBalanceApi.class.getName(), "eb_api", "eb", MODEL, FLEX, written, "modelId=1", "members=[{\"Entity\":\"E01\",\"Account\":\"A01\"}]");
        assertTrue(shown.contains("\"balance\":930.00}"), shown);
        // the cell written again (1100 over 1200): a quarter balance of 2500 moves by both May writes, not by the August one,
        // and answers its own row only (not the earlier quarter's the query adds)
        Store.clear();
        shown = result(QueryTotalBalanceApi.class.getName(), "eb_api", "eb", MODEL, FLEX, written, "data:src/test/resources/runner/control/flexquarter.txt", "modelId=1",
                "members=[{\"Entity\":\"E01\",\"Account\":\"A01\",\"BudgetPeriod\":\"FY2026.Q2\"}]");
        assertTrue(shown.contains("getData={\"E01!A01\":2600.00}"), shown);
        Store.clear();
        // An entity number absent from the dimension fails the whole call with a message naming
        // the dimension and the number.
        shown = result(QueryTotalBalanceApi.class.getName(), "eb_api", "eb", MODEL, FLEX, "modelId=1",
                "members=[{\"Entity\":\"E03\",\"Account\":\"A01\",\"BudgetPeriod\":\"FY2026.M05\"}]");
        assertTrue(shown.contains("getMessage=维度Entity不存在维度成员E03。"), shown);
    }

    /** Monthly balances of May and June take the cells of their own period (none: their records, 900 and 750 left, not the March
     *  cell); a year balance counts the writes of its year (10000 - 2000 + 100 - 1000 = 7100 left), not those of FY2025. */
    @Test
    void balancesOfTwoMonthsAndOfAYearCountTheirOwnPeriodsCells() throws Exception {
        String periods = "data:src/test/resources/runner/control/periodbalance.txt";
        Store.clear();
        String shown = result(QueryBudgetBalanceApi.class.getName(), "eb_api", "eb", MODEL, periods, "modelId=1",
                "members=[{\"Entity\":\"E01\",\"Account\":\"A01\",\"BudgetPeriod\":\"FY2026.M05\"},{\"Entity\":\"E01\",\"Account\":\"A01\",\"BudgetPeriod\":\"FY2026.M06\"}]");
        assertTrue(shown.contains("\"budget\":1000.00,\"occupation\":100.00,\"execute\":0.00,\"balance\":900.00}")
                && shown.contains("\"budget\":800.00,\"occupation\":0.00,\"execute\":50.00,\"balance\":750.00}"), shown);
        String row = "data=[{\"billno\":\"B203\",\"entryid\":\"1\",\"Entity\":\"E02\",\"Account\":\"A02\",\"BudgetPeriod\":\"FY2026\",\"amount\":\"%s\"}]";
        // No data files are passed here: the call runs on the store loaded for the query above.
        // 7101 is one over the 7100 left.
        shown = result(BudgetOccupyApi.class.getName(), "eb_api", "eb", String.format(row, "7101"));
        assertTrue(shown.contains("getMessage=BEYOND"), shown);
        shown = result(BudgetOccupyApi.class.getName(), "eb_api", "eb", String.format(row, "7100"));
        assertTrue(shown.contains("data=PASS"), shown);
    }

    /** An EB model's Q4 balance (8000, 500 occupied) moved by its October (-1500) and November (+800) writes: 6800 left; the
     *  total query of Q4 adds the Q2 balance (2600) to it, not the half-year or month balances of rows of the same call; after an
     *  adjustment's first writes of two months, Q4 moves by their change. */
    @Test
    void aQuarterBalanceOfAnEbModelCountsTheWritesOfItsMonths() throws Exception {
        String eb = "data:src/test/resources/runner/control/ebquarter.txt";
        // This model addresses the period through separate Period and Year members instead of one
        // BudgetPeriod.
        String row = "data=[{\"billno\":\"B101\",\"entryid\":\"1\",\"Entity\":\"E01\",\"Account\":\"A01\",\"Period\":\"Q_Q4\",\"Year\":\"FY2026\",\"amount\":\"%s\"}]";
        Store.clear();
        String shown = result(BudgetOccupyApi.class.getName(), "eb_api", "eb", eb, String.format(row, "7000"));
        assertTrue(shown.contains("getMessage=BEYOND"), shown);
        shown = result(BudgetOccupyApi.class.getName(), "eb_api", "eb", String.format(row, "6800"));
        assertTrue(shown.contains("data=PASS"), shown);
        // 500 already occupied plus 6800 gives 7300.
        assertEquals(0, new BigDecimal("7300").compareTo(occupied(461)));
        // Clearing the store drops the 6800 just occupied, so the totals below start from the
        // file's balances.
        Store.clear();
        shown = result(QueryTotalBalanceApi.class.getName(), "eb_api", "eb", eb, "modelId=4",
                "members=[{\"Entity\":\"E01\",\"Account\":\"A01\",\"Period\":\"Q_Q4\",\"Year\":\"FY2026\"},"
                + "{\"Entity\":\"E01\",\"Account\":\"A01\",\"Period\":\"HF_HF2\",\"Year\":\"FY2026\"},{\"Entity\":\"E01\",\"Account\":\"A01\",\"Period\":\"M_M10\",\"Year\":\"FY2026\"}]");
        // Keys carry all four members of each row, in the order the row lists them.
        assertTrue(shown.contains("getData={\"E01!A01!Q_Q4!FY2026\":9400.00,\"E01!A01!HF_HF2!FY2026\":8300.00,\"E01!A01!M_M10!FY2026\":3500.00}"), shown);
        // an adjustment's first writes of October (3000 - 900) and November (4500 + 1200) move Q4 (8000) by what the months held
        Store.clear();
        // The result is not checked. The adjustment only has to leave its writes in the store for
        // the query that follows, which loads no file.
        result(AdjustApi.class.getName(), "eb_api", "eb", "data:src/test/resources/runner/control/ebadjust.txt", "id=98L", "billType=er_dailyreimbursebill", "dimmember={\"filed\":\"amount\"}");
        shown = result(QueryTotalBalanceApi.class.getName(), "eb_api", "eb", "modelId=6", "members=[{\"Entity\":\"E01\",\"Account\":\"A01\",\"Period\":\"Q_Q4\",\"Year\":\"FY2026\"}]");
        // 8000 - 900 + 1200 = 8300.
        assertTrue(shown.contains("getData={\"E01!A01!Q_Q4!FY2026\":8300.00}"), shown);
    }

    /** Rows of Q3 of a BGMD model in one total query: each adds its own earlier quarters only (Dale 3300; Hill 1000 + Q2's 400). */
    @Test
    void aTotalOfSeveralRowsAddsTheEarlierQuartersOfEachRowsOwnMembers() throws Exception {
        Store.clear();
        String shown = result(QueryTotalBalanceApi.class.getName(), "eb_api", "eb", MODEL, "data:src/test/resources/runner/control/totalrows.txt", "modelId=1",
                "members=[{\"Entity\":\"C91\",\"Account\":\"A01\",\"BudgetPeriod\":\"FY2026.Q3\"},{\"Entity\":\"C92\",\"Account\":\"A01\",\"BudgetPeriod\":\"FY2026.Q3\"}]");
        // Each row's earlier quarters are looked up with that row's own entity. Mixing them would
        // give both rows the same addition.
        assertTrue(shown.contains("getData={\"C91!A01\":3300.00,\"C92!A01\":1400.00}"), shown);
    }

    /** AdjustApi: the applying bill's rows meet two balances; their amounts adjust the budgets in a saved adjustment bill and the cube;
     *  a second adjustment starts from the budgets the first left. */
    @Test
    void adjustSavesTheBillsAdjustmentsAndRefusesOneBeyondTheBalance() throws Exception {
        Store.clear();
        String adjust = "data:src/test/resources/runner/control/adjust.txt";
        String shown = result(AdjustApi.class.getName(), "eb_api", "eb", adjust, "id=96L", "billType=er_dailyreimbursebill", "dimmember={\"filed\":\"amount\"}");
        assertTrue(shown.contains("getSuccess=true") && shown.contains("\"Entity\":\"E02\"") && shown.contains("\"FMONEY\":\"130.00\""), shown);
        kd.bos.dataentity.entity.DynamicObject bill = Store.find("eb_adjustbill", null, null, 0).get(0);
        assertTrue(bill.getString("adjustreason").endsWith("编码为B096"), bill.getString("adjustreason")); // the reason names the applying bill
        List<kd.bos.dataentity.entity.DynamicObject> rows = bill.getDynamicObjectCollection("adjdetailentity");
        assertEquals(List.of("700.00", "130.00"), List.of(rows.get(0).getString("finaldata"), rows.get(1).getString("finaldata")));
        // The cube cell of E01 now holds the adjusted budget, which bill 97 will read.
        assertEquals(0, new BigDecimal("700").compareTo(Store.find("shrek_cell", new QFilter("Entity", "=", "E01"), null, 0).get(0).getBigDecimal("FMONEY")));
        // bill 97 right after: it starts from the budgets bill 96 left in the cube (Branch 130, so 90 may go)
        shown = result(AdjustApi.class.getName(), "eb_api", "eb", "id=97L", "billType=er_dailyreimbursebill", "dimmember={\"filed\":\"amount\"}");
        assertTrue(shown.contains("getSuccess=true") && shown.contains("\"FMONEY\":\"400.00\"") && shown.contains("\"FMONEY\":\"40.00\""), shown);
        Store.clear();
        // Bill 97 alone, on the file's original budgets, exceeds the E02 balance. The refusal
        // saves no adjustment bill.
        shown = result(AdjustApi.class.getName(), "eb_api", "eb", adjust, "id=97L", "billType=er_dailyreimbursebill", "dimmember={\"filed\":\"amount\"}");
        assertTrue(shown.contains("getSuccess=false") && shown.contains("Entity_E02!Account_A01") && shown.contains("的预算余额不足。"), shown);
        assertTrue(Store.find("eb_adjustbill", null, null, 0).isEmpty());
    }

    /** AdjustApi: an entity whose number holds another's (E011, E01) is adjusted from its own balance. */
    @Test
    void adjustMatchesEachRowToTheBalanceOfItsOwnMembers() throws Exception {
        Store.clear();
        String shown = result(AdjustApi.class.getName(), "eb_api", "eb", "data:src/test/resources/runner/control/adjust.txt",
                "data:src/test/resources/runner/control/adjustsub.txt", "id=93L", "billType=er_dailyreimbursebill", "dimmember={\"filed\":\"amount\"}");
        assertTrue(shown.contains("getSuccess=true") && shown.contains("{\"Entity\":\"E011\",\"Account\":\"A01\",\"Year\":\"FY2026\",\"Version\":\"BUDGET\","
                + "\"ChangeType\":\"CurrentPeriod\",\"Currency\":\"CNY\",\"Period\":\"M05\",\"DataType\":\"Budget\",\"FMONEY\":\"80.00\"}"), shown);
    }

    /** A transfer between months whose rows meet a monthly and a year-gross balance each: every row adjusts its month once. */
    @Test
    void aTransferUnderAMonthlyAndAYearlyRuleAdjustsEachMonthOnce() throws Exception {
        Store.clear();
        String shown = result(AdjustApi.class.getName(), "eb_api", "eb", "data:src/test/resources/runner/control/yearadjust.txt", "id=99L", "billType=er_dailyreimbursebill", "dimmember={\"filed\":\"amount\"}");
        assertTrue(shown.contains("getSuccess=true"), shown);
        java.util.Set<String> stored = new java.util.HashSet<>();
        // A set is used so the check does not depend on row order, and a month adjusted twice
        // would show as an extra entry.
        for (kd.bos.dataentity.entity.DynamicObject row : Store.find("eb_adjustbill", null, null, 0).get(0).getDynamicObjectCollection("adjdetailentity")) {
            stored.add(row.getString("budgetdata") + " " + row.getString("adjustdata") + " " + row.getString("finaldata"));
        }
        // 4200 - 700 = 3500 and 3100 + 1500 = 4600, one row per month.
        assertEquals(java.util.Set.of("4200.00 -700.00 3500.00", "3100.00 1500.00 4600.00"), stored);
    }

    @Test
    void rowsMeetingNoBalanceAreNotControlled() throws Exception {
        Store.clear();
        // The row carries no dimension members, so it meets no balance and the call succeeds
        // without control.
        String shown = result(BudgetOccupyApi.class.getName(), "eb_api", "eb", MODEL, BALANCES,
                "data=[{\"billno\":\"B001\",\"amount\":\"100\"}]", "upstreamId=U1");
        assertTrue(shown.contains("getSuccess=true") && shown.contains("getData=DONTCONTROL"), shown);
    }

    @Test
    void executeAddsToTheExecutedAmount() throws Exception {
        Store.clear();
        String shown = result(BudgetExcuteApi.class.getName(), "eb_api", "eb", MODEL, BALANCES, String.format(ROWS, "30"));
        assertTrue(shown.contains("PASS"), shown);
        // The 30 goes on the E02 row, whose balance is 902.
        assertEquals(0, new BigDecimal("30").compareTo(Store.byId("eb_bgbalance", 902L).getBigDecimal("execute")));
    }

    @Test
    void closeBudgetReleasesTheBillsOccupation() throws Exception {
        Store.clear();
        // Closing bill B000's entry 1 frees the 100 it held on balance 901.
        String shown = result(BudgetCloseApi.class.getName(), "eb_api", "eb", MODEL, BALANCES, "data=[{\"billno\":\"B000\",\"entryid\":\"1\"}]");
        assertTrue(shown.contains("getSuccess=true") && shown.contains("关闭预算成功"), shown);
        assertEquals(0, BigDecimal.ZERO.compareTo(occupied(901)));
    }

    @Test
    void closeBudgetRefusesAnEmptyDataField() throws Exception {
        Store.clear();
        // An empty array is refused just as a missing field is, below, though with a different
        // message.
        String shown = result(BudgetCloseApi.class.getName(), "eb_api", "eb", "data=[]");
        assertTrue(shown.contains("getSuccess=false") && shown.contains("字段值为空"), shown);
    }

    @Test
    void occupyRefusesAMissingDataField() throws Exception {
        Store.clear();
        String shown = result(BudgetOccupyApi.class.getName(), "eb_api", "eb", "upstreamId=U1");
        assertTrue(shown.contains("getSuccess=false") && shown.contains("传入字段为空"), shown);
    }

    /** A member created under A01 of model M01's Account dimension; an unknown parent is refused with nothing saved. */
    @Test
    void aMemberIsCreatedUnderItsParent() throws Exception {
        Store.clear();
        // A77 is not a member, so the call is refused. The count of 1 below shows it saved
        // nothing.
        String shown = result(DimMemberCreateApi.class.getName(), "eb_api", "eb", MODEL, "modelNumber=M01", "dimNumber=Account",
                "dimMemNumber=A09", "dimMemName=Travel", "parentNumber=A77");
        assertTrue(shown.contains("getMessage=传入的父节点在维度成员中不存在。"), shown);
        shown = result(DimMemberCreateApi.class.getName(), "eb_api", "eb", MODEL, "modelNumber=M01", "dimNumber=Account",
                "dimMemNumber=A09", "dimMemName=Travel", "parentNumber=A01");
        assertTrue(shown.contains("getData=创建成员成功"), shown);
        List<kd.bos.dataentity.entity.DynamicObject> created = Store.find("epm_accountmembertree", new QFilter("number", "=", "A09"), null, 0);
        assertEquals(1, created.size());
        // 202 is the id of A01 in the model file.
        assertEquals(202L, created.get(0).getLong("parent"));
        assertEquals("Travel", created.get(0).getString("name"));
    }
}
