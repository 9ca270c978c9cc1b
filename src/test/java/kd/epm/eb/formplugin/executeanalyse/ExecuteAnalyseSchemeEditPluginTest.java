/*
 * These tests drive the execution analysis plugins, the scheme edit page, the scheme list, the
 * column settings, the report and the records page, mostly through HostRunner scripts. A script is
 * a plugin class, a form id, an app and then string steps: parameters, data: fixture loads and
 * events such as change:, item:, click:, closed: and confirm:. The steps run in order, and their
 * shown output lines are asserted. The report, which refuses without a licence, is instead driven
 * by calling its handlers on a RunnerView. The export task is run directly with built parameters,
 * and its workbook is read back with Apache POI. State passes between steps and runs through the
 * static Store: saved schemes are read back with Store.find or Store.byId.
 */
package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Execution analysis schemes and reports, run through the runner. */
class ExecuteAnalyseSchemeEditPluginTest {

    /**
     * The helper empties the Store, discards the runner's printed output into a null stream and
     * returns the shown lines. Tests that must keep Store contents between two runs create a
     * HostRunner themselves instead.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void aNewSchemeOnTheDatasetDimensionsIsSavedAndOpensItsReport() throws Exception {
        // The order of steps is what the assertions check. btn_view before any save gives the tip
        // to save first. Saving with a name of only spaces is refused. The second save, with name
        // Plan and status on, succeeds. The final btn_view opens the report.
        List<String> shown = run(ExecuteAnalyseSchemeEditPlugin.class.getName(), "eb_execschemeentity", "eb", "model=1L", "busModel=7L",
                "data:src/test/resources/runner/analysis/execscheme.txt", "item:btn_view", "change:number=S01", "change:name=  ", "item:btn_save",
                "change:name=Plan", "change:status=true", "item:btn_save", "item:btn_view");
        // Account on rows, the budget period on columns, the other dimensions of the data set on the page
        assertTrue(shown.containsAll(List.of("[value] row_account = All accounts_ALL_EXCLUDE",
                "[value] col_budgetperiod = All periods_ALL_EXCLUDE", "[value] page_entity = All entities_ALL_EXCLUDE")), String.join("\n", shown));
        assertTrue(shown.contains("[tip] 请先保存方案"));
        assertTrue(shown.contains("[tip] 保存失败，名称不能为纯空格。"));
        assertTrue(shown.contains("[success] 保存成功。"));
        // btn_save is clicked twice, but only one S01 scheme exists because the first save was
        // refused.
        assertEquals(1, Store.find("eb_execschemeentity", new QFilter("number", "=", "S01"), null, 0).size());
        // The last shown line is the form opened by the final btn_view.
        assertTrue(shown.get(shown.size() - 1).startsWith("[show form] ReportShowParameter{formId=eb_execanalysereport"));
    }

    /** The row dimension's members picked in the member picker go into the scheme, which is saved with them. */
    @Test
    void theMembersPickedForARowDimensionAreSavedWithTheScheme() throws Exception {
        // The closed: step answers the click on row_account as if the member picker returned
        // eb_memberf7row records 881 and 882 from the pick fixture.
        List<String> shown = run(ExecuteAnalyseSchemeEditPlugin.class.getName(), "eb_execschemeentity", "eb", "model=1L", "busModel=7L",
                "data:src/test/resources/runner/analysis/execscheme.txt", "data:src/test/resources/runner/analysis/execreport.txt", "data:src/test/resources/runner/analysis/execpick.txt",
                "change:number=S01", "change:name=Plan", "click:row_account", "closed:row_account=records:eb_memberf7row:881,882", "item:btn_save");
        // The row field's text joins the picked members as name_scope pairs separated by
        // semicolons.
        assertTrue(shown.contains("[value] row_account = Revenue_ONLY;Cost_ONLY"), String.join("\n", shown));
        // memberjson holds a Base64-serialised SchemeDimension. It is read back to check what was
        // stored, not what was shown.
        kd.epm.eb.common.execanalyse.SchemeDimension saved = (kd.epm.eb.common.execanalyse.SchemeDimension) kd.bos.dataentity.serialization.SerializationUtils
                .deSerializeFromBase64(Store.find("eb_execschemeentity", new QFilter("number", "=", "S01"), null, 0).get(0).getString("memberjson"));
        assertEquals(List.of("A01", "A02"), saved.getRowDimensions().get(0).getMembers().stream().map(m -> m.getNumber()).toList());
    }

    /**
     * The report is refused (licence); from behind the licence (its handlers past preOpenForm, on a view of the runner, over
     * the scheme saved and viewed on its page) the search fills a row per account of the data set with the budget,
     * occupation, execution and balance of its budget-control balance in the period column.
     */
    @Test
    void theReportIsBehindTheLicenceAndListsTheBalancesOfEachAccount() throws Exception {
        // Opening the report as a form is refused, and the shown lines start with the licence
        // refusal.
        List<String> refused = run(ExecuteAnalyseReportPlugin.class.getName(), "eb_executeanalyselist_nbg", "eb", "model=1L");
        assertTrue(refused.stream().anyMatch(s -> s.startsWith("[refused] No licence for app eb")), refused.toString());
        // This runner is kept in a variable because the RunnerView below is built on it and
        // runner.shown() is the failure message. The Store is cleared by hand because run() is not
        // used here.
        HostRunner runner = new HostRunner(new PrintStream(OutputStream.nullOutputStream()));
        Store.clear();
        // This run saves and views scheme S01, so its record is in the Store when the report reads
        // it by schemeId.
        runner.run(ExecuteAnalyseSchemeEditPlugin.class.getName(), "eb_execschemeentity", "eb", "model=1L", "busModel=7L",
                "data:src/test/resources/runner/analysis/execscheme.txt", "data:src/test/resources/runner/analysis/execreport.txt",
                "change:number=S01", "change:name=Plan", "change:status=true", "item:btn_save", "item:btn_view");
        Object schemeId = Store.find("eb_execschemeentity", new QFilter("number", "=", "S01"), null, 0).get(0).getPkValue();
        kd.bos.report.ReportShowParameter p = new kd.bos.report.ReportShowParameter();
        p.setFormId("eb_execanalysereport");
        p.setAppId("eb");
        p.setPageId("behind-the-licence");
        p.setCustomParam("model", 1L);
        p.setCustomParam("schemeId", schemeId);
        p.setCustomParam("dataset", 7L); // what the scheme page's view passes (its last line)
        kd.bos.runner.RunnerView view = new kd.bos.runner.RunnerView(runner, p, "eb_execanalysereport");
        // The handlers are called in the order a form opens: custom control metas, initialize,
        // registerListener, afterCreateNewData, then afterBindData. Later handlers can rely on
        // what earlier ones set on the view and model.
        ExecuteAnalyseReportPlugin plugin = new ExecuteAnalyseReportPlugin();
        plugin.setView(view);
        plugin.loadCustomControlMetas(new kd.bos.form.events.LoadCustomControlMetasArgs(p));
        plugin.initialize();
        plugin.registerListener(new java.util.EventObject(view));
        plugin.afterCreateNewData(new java.util.EventObject(view.getModel()));
        plugin.afterBindData(new java.util.EventObject(view));
        // the report's default query: the host sets its filter's values on the filter fields
        kd.bos.entity.report.ReportQueryParam query = new kd.bos.entity.report.ReportQueryParam();
        // initDefaultQueryParam fills query's filter. The next line copies each filter item onto
        // the model field named by its property, so search reads them from the model.
        plugin.initDefaultQueryParam(query);
        query.getFilter().getFilterItems().forEach(i -> view.getModel().setValue((String) i.getPropName(), i.getValue()));
        plugin.search(new kd.bos.report.events.SearchEvent());
        List<String> rows = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : view.getModel().getEntryEntity("entryentity1")) {
            // Column keys are built as entryentity_ plus the period key fy2026_m01 plus the
            // measure: budget, occupy, execute or balance. stripTrailingZeros().toPlainString()
            // turns 600.00 into 600.
            rows.add(row.getString("entryentity_account_text") + " " + row.getBigDecimal("entryentity_fy2026_m01_budget").stripTrailingZeros().toPlainString()
                    + " " + row.getBigDecimal("entryentity_fy2026_m01_occupy").stripTrailingZeros().toPlainString()
                    + " " + row.getBigDecimal("entryentity_fy2026_m01_execute").stripTrailingZeros().toPlainString()
                    + " " + row.getBigDecimal("entryentity_fy2026_m01_balance").stripTrailingZeros().toPlainString());
        }
        // The expected figures satisfy balance = budget − occupation − execution. For Revenue,
        // 1000 − 150 − 250 = 600. For Cost, 600 − 100 − 50 = 450.
        assertEquals(List.of("Revenue 1000 150 250 600", "Cost 600 100 50 450"), rows, runner.shown().toString());
    }

    /**
     * The report's export of its selected rows (the report stays behind the licence: the task is given the parameters its
     * export builds): a workbook with the page member, the column titles and one line per row, members by name indented by
     * level, amounts in the report's unit (here thousands); the export of all rows: the root account with the sums of its
     * accounts, then a line per account with its balances' amounts.
     */
    /** The execution records page: the root members it opens on are refused; the chosen members give a row per entity and account, from the cells and balances. */
    @Test
    void theExecutionRecordsPageListsTheBudgetAndItsExecutionPerMember() throws Exception {
        // Two entities, two accounts and one period are picked. The mulcombo step sets the bill
        // show fields. The final query: step runs the search.
        List<String> shown = run(RelQueryExecuteRecordPlugin.class.getName(), "eb_relexecuterecord", "eb", "data:src/test/resources/runner/analysis/execrecord.txt",
                "model=8L", "dataset=83L", "mulcombo:billshowfield=billno:BillNo,org:Org/,billno,org,", "change:entity=[@epm_entitymembertree:8101,@epm_entitymembertree:8102]",
                "change:account=[@epm_accountmembertree:8201,@epm_accountmembertree:8202]", "change:budgetperiod=[@epm_periodmembertree:8301]",
                "change:version=@epm_versionmembertree:8401", "change:datatype=@epm_datatypemembertree:8501", "change:audittrail=@epm_audittrialmembertree:8601",
                "change:changetype=[@epm_changetypemembertree:8701]", "query:");
        // Picking a root entity member gives this tip, naming the Entity dimension.
        assertTrue(shown.contains("[tip] 维度“Entity”不允许选择根节点。"), String.join("\n", shown));
        // Only lines shown from the query: event on are searched, so values set before the query
        // cannot satisfy the row checks.
        List<String> rows = shown.subList(shown.indexOf("[event] query:"), shown.size());
        // Row 0 matches the balances in the report test: 1000 − 150 − 250 = 600.00. Row 1 gives
        // 450.00. The Branch row at index 2 has a budget and an execution but a null balance.
        for (String row : List.of("e_account[0] = Revenue", "e_budget[0] = 1000", "e_occupy[0] = 150", "e_execute[0] = 250", "e_balance[0] = 600.00",
                "e_account[1] = Cost", "e_budget[1] = 600", "e_balance[1] = 450.00", "e_entity[2] = Branch", "e_budget[2] = 400", "e_execute[2] = 40", "e_balance[2] = null")) {
            assertTrue(rows.contains("[value] " + row), row + "\n" + String.join("\n", rows));
        }
    }

    @Test
    void theExportTaskWritesTheSelectedOrAllRows() throws Exception {
        // Selected export: the given amounts are divided by 1000 for thousands. 1234567.00 becomes
        // 1234.567, shown as 1234.57, and 250000.00 becomes 250.0. Revenue, given as 1_202, is
        // indented by two spaces.
        assertEquals(List.of("Entity#Entity", "Head office#E01", "Account|Jan 2026|Jan 2026", "Account|Budget|Executed", "All accounts|1234.57|250.0",
                "  Revenue|1000.0|250.0"), export(true), "");
        List<String> lines = export(false);
        // Full export: the root line holds the sums in thousands. The budget is 1000 + 600 = 1600,
        // shown as 1.6, and the execution is 250 + 50 = 300, shown as 0.3.
        assertEquals(List.of("Account|Budget|Executed", "All accounts|1.6|0.3", " Revenue|1.0|0.25", " Cost|0.6|0.05"), lines.subList(3, lines.size()), lines.toString());
    }

    /** The export task run on the parameters the report's export builds: the workbook's lines after the first, cells joined by |. */
    @SuppressWarnings("unchecked")
    static List<String> export(boolean selected) throws Exception {
        Store.clear();
        Store.load(java.nio.file.Path.of("src/test/resources/runner/analysis/execscheme.txt"));
        Store.load(java.nio.file.Path.of("src/test/resources/runner/analysis/execreport.txt"));
        kd.epm.eb.common.execanalyse.AnalyseQueryParameter query = new kd.epm.eb.common.execanalyse.AnalyseQueryParameter(Long.valueOf(1L), Long.valueOf(7L),
                new java.util.HashSet<>(), new java.util.HashMap<>(), List.of("Account"), 1, false);
        // A LinkedHashMap keeps insertion order, so the key list on the next line is account,
        // budget, execute. That matches the workbook's column order.
        java.util.Map<String, String> colKeys = new java.util.LinkedHashMap<>();
        colKeys.put("entryentity_account", "Account");
        colKeys.put("entryentity_fy2026_m01_budget", "budget");
        colKeys.put("entryentity_fy2026_m01_execute", "execute");
        query.setColKeys(colKeys);
        query.setColKeyList(new java.util.ArrayList<>(colKeys.keySet()));
        query.setQueryParam(new java.util.HashMap<>(java.util.Map.of("Entity", new java.util.ArrayList<>(List.of("E01")),
                "BudgetPeriod", new java.util.ArrayList<>(List.of("FY2026.M01")), "Account", new java.util.ArrayList<>(List.of("Account")))));
        // Only two preset, shown columns are defined. The exported lines therefore hold the row
        // member plus the Budget and Executed amounts.
        query.setColSettings(List.of(column(1L, "budget", "Budget"), column(2L, "execute", "Executed")));
        kd.epm.eb.common.execanalyse.SchemeDimension dims = new kd.epm.eb.common.execanalyse.SchemeDimension();
        // Dimension records 20, 10 and 40 of the fixture are loaded as the row, page and column
        // dimensions.
        dims.getRowDimensions().add(kd.epm.eb.common.model.Dimension.loadFromDynamicobject(Store.byId("epm_dimension", 20L)));
        dims.getPageDimensions().add(kd.epm.eb.common.model.Dimension.loadFromDynamicobject(Store.byId("epm_dimension", 10L)));
        dims.getColDimensions().add(kd.epm.eb.common.model.Dimension.loadFromDynamicobject(Store.byId("epm_dimension", 40L)));
        kd.epm.eb.common.execanalyse.AnalyseExportParameter export = new kd.epm.eb.common.execanalyse.AnalyseExportParameter(query, dims,
                new java.util.HashMap<>(), kd.epm.eb.common.applybill.MemberShowType.NAME, kd.epm.eb.common.analysereport.constants.UnitEnum.getUnitEnumByUnit(3), 2, "S01");
        export.setSelExport(selected);
        // Each selected row is an Object array: a row key, then the budget and execute amounts as
        // strings. These arrays are only used when setSelExport is true.
        export.setSelExportData(List.of(new Object[] {"0_201", "1234567.00", "250000.00"}, new Object[] {"1_202", "1000000.00", "250000.00"}));
        java.util.Map<String, Object> result = new java.util.HashMap<>();
        // The anonymous subclass overrides feedbackCustomdata to collect the task's return map
        // into result instead of sending it anywhere.
        new ExecAnalyseExportTask() {
            @Override
            public void feedbackCustomdata(java.util.Map returnData) {
                result.putAll(returnData);
            }
        }.execute(kd.bos.context.RequestContext.get(), (java.util.Map<String, Object>) export.toMapValues());
        // result is the failure message, so a failed task prints what it returned instead of only
        // false.
        assertEquals(true, result.get("success"), result.toString());
        List<String> lines = new java.util.ArrayList<>();
        // The workbook is read back from the temp file cache under the fileUrl the task returned.
        // Try-with-resources closes both the stream and the workbook.
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) result.get("fileUrl"));
             org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            for (org.apache.poi.ss.usermodel.Row row : book.getSheetAt(0)) {
                List<String> cells = new java.util.ArrayList<>();
                // Cell.toString prints numeric cells as doubles, which is why amounts appear as
                // 250.0 and 1000.0.
                row.forEach(c -> cells.add(c.toString()));
                lines.add(String.join("|", cells));
            }
        }
        // The first workbook line is dropped, so callers see the lines from the page title on.
        return lines.subList(1, lines.size());
    }

    /**
     * The helper builds a preset column that is shown, with the given id, number and display name.
     */
    private static kd.epm.eb.common.execanalyse.SchemeColSetting column(Long id, String number, String name) {
        kd.epm.eb.common.execanalyse.SchemeColSetting column = new kd.epm.eb.common.execanalyse.SchemeColSetting();
        column.setId(id);
        column.setNumber(number);
        column.setShowName(name);
        column.setShow(true);
        column.setColType(kd.epm.eb.common.execanalyse.SchemeColType.PRESET);
        return column;
    }

    /** The scheme list: two schemes added from it, both disabled, the first copied under a free number, the second deleted. */
    @Test
    void theSchemeListDisablesCopiesAndDeletesSchemes() throws Exception {
        // Each "child:" step names the plugin that handles the scheme page opened by btn_addnew.
        // "back:" and "closed:openSchemePage" return to the list.
        String edit = "child:" + ExecuteAnalyseSchemeEditPlugin.class.getName();
        // Both schemes are added under tree node execute_5_7. Both rows are disabled, row 0 is
        // copied and row 1 is deleted after the confirm.
        List<String> shown = run(ExecuteAnalyseSchemeListPlugin.class.getName(), "eb_executeanalyselist", "eb", "model=1L",
                "data:src/test/resources/runner/analysis/execscheme.txt", "tree:execute", "item:btn_addnew", edit, "change:dataset=@eb_dataset:7",
                "change:number=S21", "change:name=Plan21", "item:btn_save", "back:", "closed:openSchemePage", "tree:execute_5_7", "item:btn_addnew",
                edit, "change:number=S22", "change:name=Plan22", "item:btn_save", "back:", "closed:openSchemePage", "tree:execute_5_7",
                "rows:entryentity=0,1", "item:btn_unable", "rows:entryentity=0", "item:btn_copy", "rows:entryentity=1", "item:btn_del", "confirm:Yes");
        assertTrue(shown.containsAll(List.of("[success] 禁用成功。", "[success] 复制成功。", "[success] 删除成功")), String.join("\n", shown));
        // Each remaining scheme is shown as its number followed by its status, read in number
        // order.
        List<String> left = Store.find("eb_execschemeentity", null, "number", 0).stream().map(o -> o.getString("number") + o.get("status")).toList();
        // Both schemes left are disabled, and one carries the _1 suffix the copy was given as a
        // free number.
        assertEquals(List.of("S21false", "S22_1false"), left);
    }

    /** The scheme's column settings: deleting the first of three formula columns removes that column, not the last one. */
    @Test
    void deletingAFormulaColumnRemovesTheChosenOne() throws Exception {
        // Three formula columns A, B and C are added through the closed: step, then row 0 is
        // selected and deleted.
        List<String> shown = run(ExecColSettingPlugin.class.getName(), "eb_execcolsetting", "eb", "schemeId=5L",
                "op:addcol", "closed:new={exprdisplay=A,expr=1,fm=1}", "op:addcol", "closed:new={exprdisplay=B,expr=2,fm=2}",
                "op:addcol", "closed:new={exprdisplay=C,expr=3,fm=3}", "rows:entryentity=0", "op:delcol");
        // The regular expression reduces each grid row line to the letter of its showname.
        List<String> rows = shown.stream().filter(l -> l.startsWith("[grid row] entryentity[")).map(l -> l.replaceAll(".*showname=([A-C]).*", "$1")).toList();
        // The last two rows shown are B and C: A, the selected row, is gone, not C.
        assertEquals(List.of("B", "C"), rows.subList(rows.size() - 2, rows.size()), String.join("\n", shown));
    }

    /** A scheme viewed after its data set gained a dimension is saved again and keeps its display settings beside the metric display. */
    @Test
    void viewingASchemeWithANewDimensionKeepsItsDisplaySettings() throws Exception {
        // The display setting is returned from its page as a Base64-serialised HashMap, the form
        // the closed: step hands back.
        String display = kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(new java.util.HashMap<>(java.util.Map.of("defunitdisplay", "2")));
        run(ExecuteAnalyseSchemeEditPlugin.class.getName(), "eb_execschemeentity", "eb", "model=1L", "busModel=7L", "data:src/test/resources/runner/analysis/execscheme.txt",
                "change:number=S01", "change:name=Plan", "change:status=true", "closed:displaysetting=" + display, "item:btn_save");
        Object id = Store.find("eb_execschemeentity", new QFilter("number", "=", "S01"), null, 0).get(0).getPkValue();
        // A new runner is used without run(), so the Store still holds the scheme saved above. The
        // scheme is opened by its id with the fixture that adds a dimension.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ExecuteAnalyseSchemeEditPlugin.class.getName(), "eb_execschemeentity",
                "eb", "model=1L", "id=" + id + "L", "data:src/test/resources/runner/analysis/execnewdim.txt", "closed:metricdisplay={\"Amount\":2}", "item:btn_view");
        String config = Store.byId("eb_execschemeentity", id).getString("configjson");
        // configjson must hold both the display setting saved in the first run and the metric
        // display set in the second.
        assertTrue(config.contains("defunitdisplay") && config.contains("metricdisplay"), config + "\n" + String.join("\n", shown));
    }
}
