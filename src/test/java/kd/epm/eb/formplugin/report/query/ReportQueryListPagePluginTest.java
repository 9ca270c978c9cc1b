package kd.epm.eb.formplugin.report.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Batch-opening the reports of the rows selected in the report query list. */
class ReportQueryListPagePluginTest {

    @Test
    void theSelectedRowsReportOpensInTheReportPanel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                ReportQueryListPagePlugin.class.getName(), "eb_reportquerylist", "bgm", "data:src/test/resources/runner/reports/reportquery.txt",
                "change:isOpenStatusTab=false", "item:btn_batchopen", "select:31", "item:btn_batchopen");
        assertTrue(shown.contains("[message] 请选择需要查看的报表。"), shown.toString());
        int tab = shown.indexOf("[control metadata] reporttab [Head office Revenue plan]");
        assertEquals("[visible] true: multrptpanel", shown.get(tab - 1));
        // its tab activated loads its report (tabSelected) from its source (eb_reportprocessquote): the report's toolbar
        assertEquals("[visible] true: commit", shown.get(tab + 3));
    }

    /**
     * The six filters chosen (the root period refused first) build the organisation and template trees; all organisations with
     * all below them list the reports of the filters (not 704 of version V2, nor 701 saved), template Cost plan its report alone,
     * which the batch open of its listed row opens.
     */
    @Test
    void theChosenFiltersListTheReportsOfThePickedOrganisationAndTemplate() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                ReportQueryListPagePlugin.class.getName(), "eb_reportquerylist", "bgm", "data:src/test/resources/runner/reports/submitrange.txt",
                "data:src/test/resources/runner/reports/reportqueryfilter.txt", "report:" + ReportQueryListDataPlugin.class.getName(),
                "change:filterf7_businessmodel=@eb_businessmodel:91", "change:filterf7_entitymember=@eb_dimensionview:941",
                "change:filterf7_periodmember=@epm_periodmembertree:400", "change:filterf7_periodmember=@epm_periodmembertree:402",
                "change:filterf7_versionmember=@epm_versionmembertree:502", "change:filterf7_datatypemember=@epm_datatypemembertree:602",
                "tree:-1", "change:orgrange=3", "tree:802", "select:703", "item:btn_batchopen");
        assertTrue(shown.contains("[tip] 不允许选择根节点。"), shown.toString());
        assertTrue(shown.contains("[control data] orglab text Head office"), shown.toString());
        String e02 = "[report row] [702, 801, incomplete, 103, E02, null, null, null, null, T01, Revenue plan, null, null, null, Branch, E02]";
        String e01 = "[report row] [703, 802, submitted, 102, E01, null, null, null, null, T02, Cost plan, null, null, null, Head office, E01]";
        List<String> rows = shown.stream().filter(line -> line.startsWith("[report row]")).toList();
        assertEquals(List.of(e02, e01, e01), rows);
        assertEquals("[control data] lab_all text 2", shown.get(shown.indexOf(e02) + 2));
        assertTrue(shown.contains("[control metadata] reporttab [Head office Cost plan]"), shown.toString());
    }

    /**
     * A user who manages no model (Zhang, user 7: the list on model 9 by a function permission, both templates held) is listed only
     * the reports of the organisations his data permission lets him read (the data permission record: E01), not E02's; the listed one opens.
     */
    @Test
    void aUserWhoManagesNoModelIsListedTheReportsOfThePermittedOrganisationsOnly() throws Exception {
        Store.clear();
        try {
            List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                    ReportQueryListPagePlugin.class.getName(), "eb_reportquerylist", "bgm", "data:src/test/resources/runner/reports/submitrange.txt",
                    "data:src/test/resources/runner/reports/reportqueryfilter.txt", "data:src/test/resources/runner/reports/querymembperm.txt",
                    "user:7", "report:" + ReportQueryListDataPlugin.class.getName(), "change:filterf7_businessmodel=@eb_businessmodel:91",
                    "change:filterf7_entitymember=@eb_dimensionview:941", "change:filterf7_periodmember=@epm_periodmembertree:402",
                    "change:filterf7_versionmember=@epm_versionmembertree:502", "change:filterf7_datatypemember=@epm_datatypemembertree:602",
                    "tree:-1", "change:orgrange=3", "select:703", "item:btn_batchopen");
            String e01 = "[report row] [703, 802, submitted, 102, E01, null, null, null, null, T02, Cost plan, null, null, null, Head office, E01]";
            assertEquals(List.of(e01), shown.stream().filter(line -> line.startsWith("[report row]")).toList());
            assertTrue(shown.contains("[control metadata] reporttab [Head office Cost plan]"), shown.toString());
        } finally {
            kd.bos.context.RequestContext.get().userId = 1L;
        }
    }

    /** Zhang's group G01 may read E02 (the data permission record of the group): with his own E01 he is listed and opens both reports. */
    @Test
    void aUserIsListedTheReportsOfTheOrganisationsHisGroupMayRead() throws Exception {
        Store.clear();
        try {
            List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                    ReportQueryListPagePlugin.class.getName(), "eb_reportquerylist", "bgm", "data:src/test/resources/runner/reports/submitrange.txt",
                    "data:src/test/resources/runner/reports/reportqueryfilter.txt", "data:src/test/resources/runner/reports/querymembperm.txt",
                    "data:src/test/resources/runner/reports/querygroupperm.txt", "user:7", "report:" + ReportQueryListDataPlugin.class.getName(),
                    "change:filterf7_businessmodel=@eb_businessmodel:91", "change:filterf7_entitymember=@eb_dimensionview:941",
                    "change:filterf7_periodmember=@epm_periodmembertree:402", "change:filterf7_versionmember=@epm_versionmembertree:502",
                    "change:filterf7_datatypemember=@epm_datatypemembertree:602", "tree:-1", "change:orgrange=3", "select:702,703", "item:btn_batchopen");
            assertEquals(2, shown.stream().filter(line -> line.startsWith("[report row]")).count(), shown.toString());
            assertTrue(shown.contains("[control metadata] reporttab [Branch Revenue plan, Head office Cost plan]"), shown.toString());
        } finally {
            kd.bos.context.RequestContext.get().userId = 1L;
        }
    }

    /**
     * A user with a data permission on another business model only (none answered for BM1) is listed the reports of the
     * organisation whose task process he executes (Branch), not those of the others.
     */
    @Test
    void aUserWithoutAPermissionOnTheBusinessModelIsListedTheReportsOfHisTasksOrganisations() throws Exception {
        Store.clear();
        try {
            List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                    ReportQueryListPagePlugin.class.getName(), "eb_reportquerylist", "bgm", "data:src/test/resources/runner/reports/submitrange.txt",
                    "data:src/test/resources/runner/reports/reportqueryfilter.txt", "data:src/test/resources/runner/reports/querytaskexec.txt",
                    "user:7", "report:" + ReportQueryListDataPlugin.class.getName(), "change:filterf7_businessmodel=@eb_businessmodel:91",
                    "change:filterf7_entitymember=@eb_dimensionview:941", "change:filterf7_periodmember=@epm_periodmembertree:402",
                    "change:filterf7_versionmember=@epm_versionmembertree:502", "change:filterf7_datatypemember=@epm_datatypemembertree:602",
                    "tree:-1", "change:orgrange=3");
            String e02 = "[report row] [702, 801, incomplete, 103, E02, null, null, null, null, T01, Revenue plan, null, null, null, Branch, E02]";
            assertEquals(List.of(e02), shown.stream().filter(line -> line.startsWith("[report row]")).toList());
        } finally {
            kd.bos.context.RequestContext.get().userId = 1L;
        }
    }

    /**
     * An opened report's Entity pick (its page dimension, the template's relations on): the member F7 holds the members of the
     * enabled dimension relations (E021, E01) and their parents in the view (Branch, the root).
     */
    @Test
    void theReportsEntityPickHoldsTheRelationMembersAndTheirParents() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                ReportQueryListPagePlugin.class.getName(), "eb_reportquerylist", "bgm", "data:src/test/resources/runner/reports/submitrange.txt",
                "data:src/test/resources/runner/reports/reportqueryfilter.txt", "data:src/test/resources/runner/reports/reportrelpick.txt",
                "report:" + ReportQueryListDataPlugin.class.getName(), "change:filterf7_businessmodel=@eb_businessmodel:91",
                "change:filterf7_entitymember=@eb_dimensionview:941", "change:filterf7_periodmember=@epm_periodmembertree:402",
                "change:filterf7_versionmember=@epm_versionmembertree:502", "change:filterf7_datatypemember=@epm_datatypemembertree:602",
                "tree:-1", "change:orgrange=3", "select:703", "item:btn_batchopen", "f7:ebf7_entity");
        String pick = shown.get(shown.size() - 1);
        assertTrue(pick.startsWith("[show form] FormShowParameter{formId=epm_memberf7list") && pick.contains("\"dimensionNumber\":\"Entity\""), pick);
        String filter = pick.replaceAll(".*\"runnerText\":\"number in \\[([^\\]]*)\\]\".*", "$1");
        assertEquals(java.util.Set.of("E021", "E01", "E02", "Entity"), java.util.Set.of(filter.split(", ")), pick);
    }

    /** The org view EV picked, the business model chosen again, whose views hold EV: the view is kept, not cleared. */
    @Test
    void aBusinessModelWhoseViewsHoldThePickedOrgViewKeepsIt() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                WithTheOrgViewInTheBusinessModel.class.getName(), "eb_reportquerylist", "bgm", "data:src/test/resources/runner/reports/submitrange.txt",
                "data:src/test/resources/runner/reports/reportqueryfilter.txt", "change:filterf7_businessmodel=@eb_businessmodel:91",
                "change:filterf7_entitymember=@eb_dimensionview:941", "change:filterf7_businessmodel=@eb_businessmodel:91");
        List<String> after = shown.subList(shown.lastIndexOf("[event] change:filterf7_businessmodel=@eb_businessmodel:91"), shown.size());
        assertTrue(after.stream().noneMatch(line -> line.startsWith("[value] filterf7_entitymember")), after.toString());
    }

    /** The page whose model cache gives business model 91 the org view 941. */
    public static class WithTheOrgViewInTheBusinessModel extends ReportQueryListPagePlugin {
        @Override
        public kd.epm.eb.common.cache.IModelCacheHelper getIModelCacheHelper() {
            kd.epm.eb.common.cache.IModelCacheHelper cache = super.getIModelCacheHelper();
            return (kd.epm.eb.common.cache.IModelCacheHelper) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{kd.epm.eb.common.cache.IModelCacheHelper.class}, (proxy, method, args) ->
                            "getViewGroupViewsByBusModel".equals(method.getName()) ? java.util.Map.of("Entity", List.of(941L)) : method.invoke(cache, args));
        }
    }
}
