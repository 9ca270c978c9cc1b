/*
 * These tests call ExcelApiService directly with parameter maps or JSON strings, not through
 * ExcelApi. Each test empties the static Store, loads text fixtures into it, calls one or more
 * service methods and checks both the returned values and the records the Store holds afterwards.
 * Because Store is shared static state, every test starts with Store.clear(), and later Store.load
 * calls add to what earlier ones loaded. Within a test the steps depend on each other: a parameter
 * map grows from call to call, and a later call can see state written by an earlier one, such as a
 * submitted bill.
 */
package kd.epm.eb.formplugin.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.runner.Store;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.report.TemplateCatalog;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelViewSolution;
import org.junit.jupiter.api.Test;

/** The Excel add-in API, from behind the licence check (which stays refusing): the add-in's report query services that ExcelApi invokes. */
class ExcelApiServiceTest {

    /**
     * One parameter map is reused for three calls and only gains keys. The F7 scope call sees
     * modelId, dataSetId and f7Key. The solution list also sees catalogId. The dimension-member
     * call sees all of these plus solutionIds.
     */
    @Test
    void reportQueryScopeAndSolutions() throws Exception {
        // The Store is cleared before loading so that records left by another test cannot change
        // the expected scope or solutions.
        Store.clear();
        Store.load(Path.of("src/test/resources/runner/reports/excelquery.txt"));
        ExcelApiService service = new ExcelApiService();
        Map<String, Object> param = new HashMap<>();
        param.put("modelId", 9L);
        param.put("dataSetId", 91L);
        param.put("f7Key", "Account");
        assertEquals(List.of("A01", "A02"), service.getReportQueryF7Scope(param));

        param.put("catalogId", 0L);
        List<ExcelViewSolution> views = service.getSolutionList(param);
        assertEquals(2, views.size());
        assertEquals(95L, views.get(0).getSolutions().get(0).getId());

        // solutionIds is given as a single Long, not a list. The first view's first solution,
        // asserted above as 95, is the one asked for.
        param.put("solutionIds", 95L);
        List<AdHocSolutionDimMember> dims = service.getSolutionDimMembers(param);
        // dims.toString() is the failure message, so a wrong count prints the members that were
        // actually returned.
        assertEquals(2, dims.size(), dims.toString());
        // List.equals compares elements with equals, so the boxed types matter. The first member's
        // type is expected as the Integer 0, while the second member's dimension index is expected
        // as the Long 1L. Writing 0L or 1 instead would fail even though the numbers match.
        assertEquals(List.of(93L, "932", 0), List.of(dims.get(0).getDimensionId(), dims.get(0).getMember(), dims.get(0).getType()));
        assertEquals(List.of(94L, "941", 1L), List.of(dims.get(1).getDimensionId(), dims.get(1).getMember(), dims.get(1).getDimensionIndex()));
    }

    /** The value query of a sheet: each combination of the asked members that holds a cell, keyed by its members in dimension order. */
    @Test
    void valueQueryGivesTheCellsOfTheAskedMembers() throws Exception {
        Store.clear();
        Store.load(Path.of("src/test/resources/runner/reports/excelquery.txt"));
        // The cell fixture is loaded on top of the query fixture; Store.load adds records and does
        // not replace them.
        Store.load(Path.of("src/test/resources/runner/reports/excelcells.txt"));
        Map<String, Object> param = new HashMap<>();
        param.put("modelId", 9L);
        param.put("dataSetId", 91L);
        // Map.of has no defined iteration order, so the order of members inside each result key
        // cannot come from this map. It comes from the service's dimension sequence, which
        // getDimSeq returns below as Account then Version.
        param.put("DimensionMembers", Map.of("Account", List.of("A01", "A02"), "Version", List.of("V1")));
        Map<String, Object> values = new ExcelApiService().queryOlapValue(param);
        // Each value is normalised before comparing: String.valueOf, then BigDecimal, then
        // stripTrailingZeros, then toPlainString. For example 1500.00 becomes 1.5E+3 after
        // stripping and "1500" after toPlainString. This lets the test ignore the value's scale
        // and type. Keys join the members with "!", as in A01!V1.
        assertEquals(Map.of("A01!V1", "1500", "A02!V1", "800"), values.entrySet().stream().collect(java.util.stream.Collectors.toMap(Map.Entry::getKey,
                e -> new java.math.BigDecimal(String.valueOf(e.getValue())).stripTrailingZeros().toPlainString())));
        // getDimSeq receives the same parameter map and gives the dimension order used to build
        // the keys checked above.
        assertEquals(List.of("Account", "Version"), new ExcelApiService().getDimSeq(param));
    }

    /**
     * The task list is a tree of TemplateCatalog nodes. The test picks package TP01, goes down
     * through the first child twice and reads that node's templates. The report at index 1 is the
     * second in the order the service returns.
     */
    @Test
    void taskListCarriesEachReportsBaseAndState() throws Exception {
        Store.clear();
        Store.load(Path.of("src/test/resources/runner/reports/exceltasks.txt"));
        Map<String, Object> param = new HashMap<>();
        param.put("modelId", 101L);
        param.put("yearId", 1201L);
        List<TemplateCatalog> packages = new ExcelApiService().getExcelExecuteTaskList(param);
        TemplateCatalog annual = packages.stream().filter(c -> "TP01".equals(c.getNumber())).findFirst().orElseThrow();
        // getChilderns is cast without a check, so a node whose children are not a List would fail
        // here with ClassCastException.
        TemplateCatalog headOffice = ((List<TemplateCatalog>) annual.getChilderns()).get(0);
        TemplateCatalog fill = ((List<TemplateCatalog>) headOffice.getChilderns()).get(0);
        List<ExcelReportList> reports = fill.getTemplates();
        assertEquals(2, reports.size());
        ExcelReportList cost = reports.get(1);
        // Four base-info fields are checked in one list so that a single failure shows all of
        // them: template name, process id, task process id and org id.
        assertEquals(List.of("Cost sheet", 902L, 701L, 1001L), List.of(cost.getBaseInfo().getTemplateName(), cost.getBaseInfo().getProcessId(),
                cost.getBaseInfo().getTaskProcessId(), cost.getBaseInfo().getOrgId()));
        assertEquals("completed", cost.getOtherInfo().getReportStatus());
    }

    @Test
    void submitCreatesAndSubmitsTheApprovalBill() throws Exception {
        Store.clear();
        Store.load(Path.of("src/test/resources/runner/reports/submitrange.txt"));
        // The dims string deliberately stops after "tempIds": so that each submit can append its
        // own template array and the closing brace.
        String dims = "{\"modelId\":9,\"orgId\":102,\"yearPeriodId\":402,\"versionId\":502,\"dataTypeId\":602,\"commitType\":\"1\",\"tempIds\":";
        String json = "{\"submitDims\":" + dims + "[801]},\"rptTemps\":[{\"rptId\":701,\"tempId\":801,\"orgId\":102}],\"rptProcessType\":1}";
        // A successful submit returns a one-entry map whose key is "error" even though the message
        // reports success.
        assertEquals(Map.of("error", "提交成功。"), new ExcelApiService().doSubMit(json));
        // The submit must have written exactly one approval bill, with billstatus B, whose first
        // entry points at report process 701. It must also have set that process's status to
        // underway.
        List<DynamicObject> bills = Store.find("eb_approvebill", null, null, 0);
        assertEquals(1, bills.size());
        assertEquals("B", bills.get(0).getString("billstatus"));
        assertEquals(701L, bills.get(0).getDynamicObjectCollection("entryentity").get(0).getDynamicObject("reportprocess").getLong("id"));
        assertEquals("underway", Store.byId("eb_reportprocess", 701L).getString("status"));

        // template 802 has no report of Head office
        String none = "{\"submitDims\":" + dims + "[802]},\"rptTemps\":[{\"rptId\":701,\"tempId\":802,\"orgId\":102}],\"rptProcessType\":1}";
        // The same submit for template 802 finds no report instance for the organisation, so
        // doSubMit throws KDBizException with that message and writes no further bill.
        assertEquals("报表实例不存在。", assertThrows(KDBizException.class, () -> new ExcelApiService().doSubMit(none)).getMessage());
    }

    /**
     * The add-in's commit of an organisation (doOperate with orgcommit and the open report's parameters): with E01's two reports
     * (701 and 703) not submitted it passes its checks (no message); once doSubMit has submitted both in one
     * bill the same commit is refused, the organisation's reports being filtered by their stored state.
     */
    @Test
    void orgCommitRefusesOnceTheOrganisationsReportsAreSubmitted() throws Exception {
        Store.clear();
        Store.load(Path.of("src/test/resources/runner/reports/submitrange.txt"));
        // Three fixtures are stacked: the submit range, the workbench and the second report 703 of
        // organisation E01.
        Store.load(Path.of("src/test/resources/runner/reports/workbench.txt"));
        Store.load(Path.of("src/test/resources/runner/reports/tworeports.txt"));
        // This report JSON fragment is reused twice: inside excelReportLists of the commit and as
        // the open-report parameter. Both therefore name template 801, process 701 and org 102.
        String report = "\"baseInfo\":{\"modelId\":9,\"templateId\":801,\"templateName\":\"Revenue plan\",\"templateNumber\":\"T01\",\"parentId\":31,"
                + "\"processId\":701,\"taskProcessId\":0,\"orgId\":102,\"orgNumber\":\"E01\",\"reportType\":\"4\",\"orgViewId\":0}";
        Map<String, String> commit = Map.of("paramSubMit", "{\"submitType\":3,\"btnName\":\"orgcommit\",\"pageCacheId\":\"xl1\",\"dimFilterParams\":"
                + "{\"CURRENT_PERIOD\":\"402\",\"CURRENT_VERSION\":\"502\",\"CURRENT_DATATYPE\":\"602\"},\"excelReportLists\":[{" + report + "}]}",
                "paramOpenReport", "{" + report + ",\"pageCacheId\":\"xl2\"}");
        ExcelApiService service = new ExcelApiService();
        // An empty map means the commit passed every check and produced no message.
        assertEquals(Map.of(), service.doOperate(commit));
        // Unlike the single-template submit test, tempIds lists both templates so that 701 and 703
        // go into one bill.
        String dims = "{\"modelId\":9,\"orgId\":102,\"yearPeriodId\":402,\"versionId\":502,\"dataTypeId\":602,\"commitType\":\"1\",\"tempIds\":[801,803]}";
        assertEquals(Map.of("error", "提交成功。"), service.doSubMit("{\"submitDims\":" + dims + ",\"rptTemps\":[{\"rptId\":701,"
                + "\"tempId\":801,\"orgId\":102},{\"rptId\":703,\"tempId\":803,\"orgId\":102}],\"rptProcessType\":1}"));
        List<Long> reports = new java.util.ArrayList<>();
        // The report process ids are collected from the bill's entries in entry order; the
        // assertion below also fixes that order as 701 then 703.
        Store.find("eb_approvebill", null, null, 0).get(0).getDynamicObjectCollection("entryentity").forEach(r -> reports.add(r.getDynamicObject("reportprocess").getLong("id")));
        assertEquals(List.of(701L, 703L), reports);
        // The same service and the same commit map are used again. The only thing that changed is
        // the stored state of the two reports, so the refusal comes from that state.
        assertEquals(Map.of("error", "该组织下的报表均已提交或已审核，无需重复提交。"), service.doOperate(commit));
    }
}
